// Stand-in for the mixin library's merge marker as the exporting version wrote it: the served sponge-mixin's
// MixinMerged has no sessionId and may stand on no declaration in source, so this class shadows it.
package org.spongepowered.asm.mixin.transformer.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MixinMerged {
    String mixin();

    int priority();

    String sessionId();
}
