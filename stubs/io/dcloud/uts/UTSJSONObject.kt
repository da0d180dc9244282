// Stand-in for the uni-app x UTS runtime's JSON object: only the members this project calls.
package io.dcloud.uts

open class UTSJSONObject() {
    private val values = LinkedHashMap<String, Any?>()

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    /**
     * Returns the value set under the key, or else the value of a property with that name
     * declared by a subclass (e.g. `object : UTSJSONObject() { var x = 1 }`), or else null.
     */
    operator fun get(key: String): Any? {
        if (values.containsKey(key)) {
            return values[key]
        }
        var type: Class<*>? = javaClass
        while (type != null && type != UTSJSONObject::class.java) {
            for (field in type.declaredFields) {
                if (field.name == key && !java.lang.reflect.Modifier.isStatic(field.modifiers)) {
                    field.isAccessible = true
                    return field.get(this)
                }
            }
            type = type.superclass
        }
        return null
    }

    override fun toString(): String = values.toString()
}

/** Builds a UTSJSONObject from key-value pairs, as the UTS compiler emits for object literals. */
fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val result = UTSJSONObject()
    for ((key, value) in pairs) {
        result[key] = value
    }
    return result
}
