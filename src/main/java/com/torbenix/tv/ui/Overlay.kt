/*
 * Names the overlay that SetUiState holds; SetUiState starts at NONE by default.
 */
package com.torbenix.tv.ui

enum class Overlay { NONE, GUIDE, INFO, LINK, SETUP }
