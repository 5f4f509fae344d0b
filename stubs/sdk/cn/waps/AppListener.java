package cn.waps;

/**
 * Stand-in for the Waps offer-wall SDK's download/feedback listener: AppConnect reports an
 * offer's download progress to a(); subclasses override it and call super.
 */
public class AppListener {

    protected void a(int progress, String msg, String pname) {
    }
}
