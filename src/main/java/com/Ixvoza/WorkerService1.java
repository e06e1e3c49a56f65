/*
 * Adds nothing to WorkerService; it gives WorkerManager a second service class to pool.
 */
package com.Ixvoza;

public class WorkerService1 extends WorkerService {

}
