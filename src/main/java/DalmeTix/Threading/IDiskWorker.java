/*
 * Runnable worker for one device that callers can stop and check for being stopped.
 */
package DalmeTix.Threading;

import DalmeTix.ReadWriteable;

public interface IDiskWorker extends Runnable
{
    void Stop();
    boolean IsStopped();
    ReadWriteable Device();
}
