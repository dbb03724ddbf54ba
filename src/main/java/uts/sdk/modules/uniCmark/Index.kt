/*
 * Runs markdown conversion through one MainActivity instance, created lazily on first use and then
 * shared by md2html, md2json and isMd2htmlAvailable.
 */
package uts.sdk.modules.uniCmark

import com.dcloud.cmark.MainActivity

import io.dcloud.uts.UTSPromise

@JvmField
var cmarkInstance: MainActivity? = null

/**
 * Creates the instance only while the field is null, then returns the same one on every later
 * call.
 */
fun getCmarkInstance(): MainActivity {
	if (cmarkInstance == null) {
		cmarkInstance = MainActivity()
	}
	return cmarkInstance!!
}

fun initMd2html() : UTSPromise<Unit> {
	// Android 端不需要初始化
	return UTSPromise.resolve()
}

fun md2html(markdown: String) : String {
	return getCmarkInstance().md2html(markdown)
}

fun md2json(markdown: String) : String {
	return getCmarkInstance().md2json(markdown)
}

fun isMd2htmlAvailable() : Boolean {
	return getCmarkInstance().isMd2htmlAvailable()
}
