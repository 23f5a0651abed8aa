package com.zalsavel.ui.components.listitem

// Each enum is read from its li_ attribute by ordinal, so the attr enums keep this order.

enum class ListItemTypes { INTERACTIVE, NON_INTERACTIVE }

enum class ListItemHorizontalModes { LARGE_LEADING, LARGE_TRAILING, CUSTOM }

enum class ListItemLeadingContainerAlignment { TOP, CENTER, BOTTOM }

enum class ListItemIconSize { SMALL, MEDIUM, LARGE }
