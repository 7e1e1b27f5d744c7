package util.process;

import java.sql.SQLException;

/** A change done in two steps: first in the database, then (after a commit) in the model objects. */
public abstract class ModelProcess {

    public abstract void doDatabaseProcess() throws SQLException;

    public abstract void doModelProcess();

    /** A process that does nothing. */
    public static ModelProcess emptyProcess() {
        return new ModelProcess() {
            @Override
            public void doDatabaseProcess() {
            }

            @Override
            public void doModelProcess() {
            }
        };
    }
}
