package com.talsavia.ptgame.extension;

import org.haxe.extension.Extension;

/**
 * Extension for the common calls; its mainContext is the one the engine hands to Extension.
 */
public class Common extends Extension {
}
