/*
 * A single mutable Int value that implementers expose for reading and writing.
 */
package app.reader.study

interface IntHolder {
    var value: Int
}
