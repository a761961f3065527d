/*
 * The two practice modes; no behaviour is attached to them here.
 */
package org.pridara.duchinese.services

enum class PracticeMode {
    NORMAL,
    FORGOTTEN_CRAM,
}
