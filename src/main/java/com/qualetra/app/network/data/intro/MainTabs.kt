package com.qualetra.app.network.data.intro

/**
 * A tab of the main screen, as handed to BaseWebviewActivity.onTabChanged.
 */
class MainTabs
