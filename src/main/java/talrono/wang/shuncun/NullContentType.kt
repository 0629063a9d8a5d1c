/*
 * One shared instance serves every caller; its argument is ignored, so any item type fits.
 */
package talrono.wang.shuncun

/**
 * Gives null for every item, so every item has a null result.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
