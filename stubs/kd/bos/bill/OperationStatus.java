/* Stand-in for the host's bill runtime (kd.bos.bill): the status a bill opens in. */
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
