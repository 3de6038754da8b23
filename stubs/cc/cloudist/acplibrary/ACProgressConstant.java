// Stand-in for the unserved cc.cloudist.acplibrary progress dialog, written from its callers.
package cc.cloudist.acplibrary;

public class ACProgressConstant {

	public static final int DIRECT_CLOCKWISE = 100;
}
