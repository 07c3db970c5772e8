package kd.bos.db.tx;

/** Stand-in for the platform's transaction entry: joins the thread's transaction or opens one. */
public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
