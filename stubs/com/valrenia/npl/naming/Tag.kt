// Stand-in for the NPL toolchain's tag: a version label that the compiler and generators carry.
package com.valrenia.npl.naming

class Tag private constructor(val value: String) {
    override fun toString() = value

    companion object {
        /** A letter, then letters, digits or `_`; anything else is refused. */
        fun parse(text: String): Tag {
            require(Regex("[A-Za-z][A-Za-z0-9_]*").matches(text)) { "Not a valid tag: '$text'" }
            return Tag(text)
        }
    }
}
