// Stand-in (stubs/) for the database's log provider; systemLogProvider hands on to
// java.lang.System.Logger.
package org.neo4j.logging;

public interface LogProvider {
    Log getLog(Class<?> loggingClass);

    static LogProvider systemLogProvider() {
        return loggingClass -> {
            System.Logger logger = System.getLogger(loggingClass.getName());
            return (message, throwable) -> logger.log(System.Logger.Level.ERROR, message, throwable);
        };
    }
}
