package com.torbenix.tv

import com.torbenix.tv.data.LinkStart

// Request a new link code for this device.
internal suspend fun SetViewModel.linkStart(): LinkStart = client.linkStart(deviceId, modelName)
