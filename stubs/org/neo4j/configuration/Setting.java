// Stand-in (stubs/) for the settings type of the database's configuration: a named setting with its
// default value, as the version storage reads them through Config.
package org.neo4j.configuration;

public record Setting<T>(String name, T defaultValue) {}
