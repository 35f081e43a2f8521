/*
 * Stand-in for the pair type that StartApp's a_2 builds: two values.
 */
package a.a

data class e_2<A, B>(val a: A, val b: B)
