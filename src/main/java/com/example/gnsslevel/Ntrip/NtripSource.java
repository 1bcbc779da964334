/*
 * Exposes an entry's raw text line, a JSON string form and its SourceType.
 */
package com.example.gnsslevel.Ntrip;

public interface NtripSource {

    public String getRawLine();

    public String getSourceJson();

    public SourceType getType();
}
