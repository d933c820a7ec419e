// Stand-in for the NPL platform's API settings: the server that the OpenAPI documents name.
package com.valrenia.platform.nplapi

import java.net.URI

/** The second argument is accepted and unused. */
class ApiConfiguration(val serverUri: URI, @Suppress("UNUSED_PARAMETER") extra: Any?)
