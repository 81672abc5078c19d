/*
 * Stands in for the host platform's DataEntityBase: a data entity with a primary key.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {

    public abstract Object getPkValue();
}
