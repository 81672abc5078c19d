/*
 * Stands in for the host platform's AbstractValidator: checks the data entities of an operation and
 * keeps its messages; an entity with an Error message is left out of the operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private final List<String> messages = new ArrayList<>();
    private final Set<ExtendedDataEntity> errorEntities = new HashSet<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(message);
        errorEntities.add(dataEntity);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public List<String> getMessages() {
        return messages;
    }

    public Set<ExtendedDataEntity> getErrorEntities() {
        return errorEntities;
    }
}
