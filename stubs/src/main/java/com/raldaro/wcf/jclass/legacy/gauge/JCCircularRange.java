// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves).
// Shell only so far: the members its callers use are not yet written.
package com.raldaro.wcf.jclass.legacy.gauge;

public class JCCircularRange {
}
