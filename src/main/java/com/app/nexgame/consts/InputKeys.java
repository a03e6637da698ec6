/*
 * Maps the key labels offered to the user to the key names sent as input. There are 46 entries:
 * digits, lowercase letters, nine named keys and a right-click entry, and most labels map to
 * themselves.
 */
package com.app.nexgame.consts;

import java.util.HashMap;
import java.util.Map;

public class InputKeys {
    Map<String, String> inputKeys = new HashMap<>();

    public InputKeys() {
        createMap();
    }

    /**
     * The labels come from a HashMap key set, so their order is unspecified and need not be
     * alphabetical or the insertion order.
     */
    public String[] getKeyDisplayValues() {
        return inputKeys.keySet().toArray(new String[0]);
    }

    /**
     * Returns null for a label that is not in the map. Labels are matched exactly, including case
     * and spaces.
     */
    public String getInputKeyByDisplayValue(String displayKey) {
        return inputKeys.get(displayKey);
    }

    private void createMap() {
        inputKeys.put("0", "0");
        inputKeys.put("1", "1");
        inputKeys.put("2", "2");
        inputKeys.put("3", "3");
        inputKeys.put("4", "4");
        inputKeys.put("5", "5");
        inputKeys.put("6", "6");
        inputKeys.put("7", "7");
        inputKeys.put("8", "8");
        inputKeys.put("9", "9");

        inputKeys.put("a", "a");
        inputKeys.put("b", "b");
        inputKeys.put("c", "c");
        inputKeys.put("d", "d");
        inputKeys.put("e", "e");
        inputKeys.put("f", "f");
        inputKeys.put("g", "g");
        inputKeys.put("h", "h");
        inputKeys.put("i", "i");
        inputKeys.put("j", "j");
        inputKeys.put("k", "k");
        inputKeys.put("l", "l");
        inputKeys.put("m", "m");
        inputKeys.put("n", "n");
        inputKeys.put("o", "o");
        inputKeys.put("p", "p");
        inputKeys.put("q", "q");
        inputKeys.put("r", "r");
        inputKeys.put("s", "s");
        inputKeys.put("t", "t");
        inputKeys.put("u", "u");
        inputKeys.put("v", "v");
        inputKeys.put("w", "w");
        inputKeys.put("x", "x");
        inputKeys.put("y", "y");
        inputKeys.put("z", "z");

        // Three labels differ from their key names: back space gives backspace, caps gives
        // capslock and right click gives rm.
        inputKeys.put("back space", "backspace");
        inputKeys.put("enter", "enter");
        inputKeys.put("shift", "shift");
        inputKeys.put("esc", "esc");
        inputKeys.put("tab", "tab");
        inputKeys.put("ctrl", "ctrl");
        inputKeys.put("caps", "capslock");
        inputKeys.put("alt", "alt");
        inputKeys.put("space", "space");

        inputKeys.put("right click", "rm");
    }
}
