/*
 * Declares the selectable translation engines; inserting or reordering constants shifts every
 * later ordinal().
 */
package com.ralmefen.watranschat.xposed.utils;

/**
 * 翻译引擎。AUTO 表示“使用会员中心里保存的全局引擎”；其余顺序与来信翻译的引擎序号一致。
 */
public enum TranslationEngine {
    AUTO,
    GOOGLE_WEB,
    GOOGLE,
    BING,
    VOLC,
    YANDEX,
    DEEPL,
    DEEPSEEK,
    VOLC_DEEPSEEK
}
