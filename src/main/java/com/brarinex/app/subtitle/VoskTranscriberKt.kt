@file:JvmName("VoskTranscriberKt")

package com.brarinex.app.subtitle

/** 粗略判断字符是否属于中日文（假名、CJK 汉字及扩展 A、半角片假名），用于决定是否去掉 ASR 文本里的伪空格 */
internal fun Char.isCjk(): Boolean {
    // Ranges use until, so upper bounds are excluded: kana is 0x3040 through 0x30FF.
    val c = code
    return (c in 0x3040 until 0x3100) ||  // 假名
        (c in 0x4E00 until 0xA000) ||     // CJK 基本
        (c in 0x3400 until 0x4DC0) ||     // CJK 扩展 A
        (c in 0xFF66 until 0xFF9E)        // 半角片假名
}
