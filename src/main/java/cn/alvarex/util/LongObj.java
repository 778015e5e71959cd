/*
 * Mutable holder for one long, starting at zero, shareable between callers.
 */
package cn.alvarex.util;

public class LongObj {
    /// <summary>
    /// Public Vars
    /// </summary>
    public long l;

    /// <summary>
    /// 构造函数
    /// </summary>
    public LongObj() {l = 0;}
}
