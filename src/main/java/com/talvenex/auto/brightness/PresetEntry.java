/*
 * Plain holder pairing a preset name with its data string.
 */
package com.talvenex.auto.brightness;

class PresetEntry
{
    protected String name;
    protected String data;

    PresetEntry(String name, String data)
    {
        this.name = name;
        this.data = data;
    }
}
