package com.torbenix.tv

import com.torbenix.tv.core.Channel
import com.torbenix.tv.core.ChannelPage

// Channel page for starting the flow; an empty token is sent as none.
internal suspend fun SetViewModel.startFlowPage(channel: Channel): ChannelPage =
    client.page(channel.number, token.ifEmpty { null })
