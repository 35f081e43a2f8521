/*
 * Stand-in for the class-reference type that a_2's javaObjectType extends.
 */
package a.a.d.b

interface e<T>
