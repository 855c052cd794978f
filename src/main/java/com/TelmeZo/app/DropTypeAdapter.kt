package com.TelmeZo.app

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Every Episodes value read through this adapter becomes null, and each one is written as an empty
 * object, with no episode data.
 */
class DropTypeAdapter : TypeAdapter<Episodes>() {
    override fun write(out: JsonWriter, episodes: Episodes) {
        // Writes an empty JSON object; no fields are written
        out.beginObject()
        out.endObject()
    }

    override fun read(reader: JsonReader): Episodes? {
        // Skip the entry and return null to ignore problematic entries during read
        reader.skipValue()
        return null
    }
}
