// Stand-in for the NPL toolchain's contributor library settings: the folder of extra NPL sources.
package com.valrenia.npl.contrib

class NplContribConfiguration(val path: String)
