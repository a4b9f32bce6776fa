package unnamed;

/**
 * One compiled instruction of a Script: kind is the opcode (Script.STATEMENT..END), code and version the int
 * operands (value, comparison, argument count), tag the string operand (string, handler.command, label).
 */
public class Request {
   byte kind;
   int code;
   int version;
   String tag;
   private final Script owner;
   public Request(Script owner) {
      this.owner = owner;
   }
   
}
