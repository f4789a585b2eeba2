// Stand-in for the Chaquopy runtime (com.chaquo.python), whose native library and Python are built
// for Android devices and cannot start on this JVM. It holds only the members that ConversionService
// calls and does their real work: each call runs the project's src/main/python modules in Debian's
// /usr/bin/python3, with Debian's calibre on its path as calibre's own launcher sets it, and with the
// attributes set by put (such as tempfile's tempdir) in force.
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class Python private constructor() {
    private val modules = mutableMapOf<String, PyObject>()
    internal val attributes = mutableListOf<List<Any?>>()

    fun getModule(name: String): PyObject = modules.getOrPut(name) { PyObject(this, name, null) }

    internal fun call(module: String, name: String, args: Array<out Any?>): PyObject {
        val process = ProcessBuilder(
            "/usr/bin/python3", "-c", DRIVER, File(SOURCES).absolutePath,
            JSONArray(attributes.map(::JSONArray)).toString(), module, name, JSONArray(args.toList()).toString(),
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "Python failed in $module.$name" }
        return PyObject(this, null, JSONTokener(output).nextValue())
    }

    companion object {
        private const val SOURCES = "src/main/python"
        private val DRIVER = """
            import importlib, json, os, sys
            sys.path[:0] = [sys.argv[1], '/usr/lib/calibre']
            sys.resources_location = '/usr/share/calibre'
            sys.extensions_location = '/usr/lib/calibre/calibre/plugins'
            sys.executables_location = '/usr/bin'
            sys.system_plugins_location = None
            result = os.fdopen(os.dup(1), 'w')
            os.dup2(2, 1)
            for module, name, value in json.loads(sys.argv[2]):
                setattr(importlib.import_module(module), name, value)
            json.dump(getattr(importlib.import_module(sys.argv[3]), sys.argv[4])(*json.loads(sys.argv[5])), result)
        """.trimIndent()
        private var instance: Python? = null

        @JvmStatic
        fun isStarted(): Boolean = instance != null

        @JvmStatic
        fun start(platform: AndroidPlatform) {
            instance = Python()
        }

        @JvmStatic
        fun getInstance(): Python = instance ?: error("Python is not started")
    }
}

/** A module, or a value that a call returned (decoded from JSON). */
class PyObject internal constructor(private val python: Python, private val module: String?, private val value: Any?) {
    fun put(key: String, value: Any?) {
        python.attributes.removeAll { it[0] == module && it[1] == key }
        python.attributes += listOf(module, key, value)
    }

    fun callAttr(name: String, vararg args: Any?): PyObject = when {
        module != null -> python.call(module, name, args)
        name == "__getitem__" && value is JSONObject -> PyObject(python, null, value.opt(args[0] as String))
        else -> error("$name is not available on $value")
    }

    fun toBoolean(): Boolean = value == true

    override fun toString(): String = value.toString()
}
