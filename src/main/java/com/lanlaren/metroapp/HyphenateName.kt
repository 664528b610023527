package com.lanlaren.metroapp

private const val VOWELS = "аеёиоуыэюяaeiouy"

/**
 * Lets a long station name wrap inside a word: each word longer than [maxLen] gets soft hyphens
 * (U+00AD) after its vowels, keeping two letters on either side; a hyphen shows only where the line
 * breaks.
 */
fun hyphenateName(name: String, maxLen: Int): String =
    name.split(' ').joinToString(" ") { word ->
        if (word.length <= maxLen) word
        else buildString {
            word.forEachIndexed { i, c ->
                append(c)
                if (i >= 1 && i < word.length - 2 && c.lowercaseChar() in VOWELS &&
                    word[i + 1].isLetter() && word[i + 2].isLetter()
                ) append('\u00AD')
            }
        }
    }
