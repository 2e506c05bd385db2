/*
 * Holds one poll option's vote count and list of voters, serializable through
 * kotlinx.serialization.
 */
package ru.velbevan.app

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so input missing either field decodes as zero votes or an empty
 * voters list.
 */
@Serializable
data class PollOption(val votes: Int = 0, val voters: List<Int> = emptyList())
