/*
 * Stands in for the host platform's OperationServiceHelper: runs an operation of an entity through
 * the plug-ins that opplugins.properties binds to it, in the host's order of events, and returns
 * the validators' messages.
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DataStore;

public class OperationServiceHelper {

    /**
     * Unlike the host platform's executeOperate, which returns an OperationResult, this stub
     * returns only the validators' message texts. It also runs the events and the store step
     * without a database transaction, so nothing written here is rolled back when a later plug-in
     * throws.
     */
    public static List<String> executeOperate(String operationKey, String entityNumber, DynamicObject[] entities,
                                              OperateOption option) {
        List<AbstractOperationServicePlugIn> plugIns = createPlugIns(entityNumber + "." + operationKey, option);
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));

        List<String> messages = new ArrayList<>();
        ExtendedDataEntity[] extDataEntities = Arrays.stream(entities).map(ExtendedDataEntity::new)
                .toArray(ExtendedDataEntity[]::new);
        Set<ExtendedDataEntity> refused = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(extDataEntities);
            validator.validate();
            messages.addAll(validator.getMessages());
            refused.addAll(validator.getErrorEntities());
        }
        DynamicObject[] passed = Arrays.stream(extDataEntities).filter(entity -> !refused.contains(entity))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (passed.length == 0) {
            return messages;
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, passed);
        plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(beforeArgs));
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, passed);
        plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(beginArgs));
        runHostStep(operationKey, entityNumber, passed);
        EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, passed);
        plugIns.forEach(plugIn -> plugIn.endOperationTransaction(endArgs));
        AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, passed);
        plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(afterArgs));
        return messages;
    }

    private static void runHostStep(String operationKey, String entityNumber, DynamicObject[] entities) {
        switch (operationKey) {
            case "save":
                SaveServiceHelper.save(entities);
                break;
            case "delete":
                for (DynamicObject entity : entities) {
                    DataStore.remove(entityNumber, entity.getPkValue());
                }
                break;
            case "enable":
            case "disable":
                for (DynamicObject entity : entities) {
                    entity.set("enable", "enable".equals(operationKey));
                }
                SaveServiceHelper.save(entities);
                break;
            default:
                break;
        }
    }

    /**
     * The host platform finds an operation's plug-ins in the entity's metadata, while this stub
     * reads their class names from the opplugins.properties resource, under the key made of the
     * entity number, a dot and the operation key.
     */
    private static List<AbstractOperationServicePlugIn> createPlugIns(String binding, OperateOption option) {
        Properties bindings = new Properties();
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/opplugins.properties")) {
            bindings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
            for (String className : bindings.getProperty(binding, "").split(",")) {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(className.trim())
                        .getDeclaredConstructor().newInstance();
                plugIn.setOption(option);
                plugIns.add(plugIn);
            }
            return plugIns;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the plug-ins of " + binding, e);
        }
    }
}
