package com.talsavia.ptgame;

import org.haxe.nme.GameActivity;

public class MainActivity extends GameActivity {

}
