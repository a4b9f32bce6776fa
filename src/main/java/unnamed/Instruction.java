package unnamed;

/**
 * One compiled instruction of a Script: kind is the opcode (Script.STATEMENT..END), operand and operand2 the int
 * operands (value, comparison, argument count), tag the string operand (string, handler.command, label).
 */
public class Instruction {
   byte kind;
   int operand;
   int operand2;
   String tag;
   /**
    * Set once by the constructor; final, so never reassigned.
    */
   private final Script owner;
   public Instruction(Script owner) {
      this.owner = owner;
   }
   
}
