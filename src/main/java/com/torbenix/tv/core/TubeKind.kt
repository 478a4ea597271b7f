/*
 * Names the kinds of media a channel can resolve to.
 */
package com.torbenix.tv.core

enum class TubeKind { VIDEO, AUDIO, YOUTUBE, EMBED, NONE }
