package unnamed;

/**
 * Request data owned by a script; its fields are shared between threads.
 */
public class Request {
   byte kind;
   volatile int code;
   volatile int version;
   volatile String tag;
   private final Script owner;
   public Request(Script owner) {
      this.owner = owner;
   }
   
}
