/*
 * Stand-in for the class reference that a_2's javaObjectType casts to: a() gives its Java class.
 */
package a.a.d.b

class b(private val jClass: Class<*>) : e<Any> {
    fun a(): Class<*> = jClass
}
