package dev.bellevo.features.auras;

/** The shapes of the aura, in the order the style setting lists them. */
enum AuraStyle {
    RIBBON,
    SPARKLES,
    ORBIT,
    SKELETON
}
