/*
 * Enumerates the fifteen asset kinds, from fonts and icons to avatar frames.
 */
package com.brarinex.app.model

enum class AssetType {
    Font,
    Icon,
    BottomNavIcon,
    Background,
    Cover,
    ThemePackage,
    Gif,
    Video,
    SliderThumb,
    LinkIcon,
    SearchIcon,
    TagIcon,
    Attachment,
    Avatar,
    AvatarFrame,
}
