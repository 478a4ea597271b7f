package com.torbenix.tv

import com.torbenix.tv.core.ChannelPage

// Channel page for the info overlay; an empty token is sent as none.
internal suspend fun SetViewModel.infoPage(number: Int): ChannelPage = client.page(number, token.ifEmpty { null })
