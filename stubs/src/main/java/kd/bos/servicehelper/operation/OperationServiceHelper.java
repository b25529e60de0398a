// Stand-in for the platform: runs an entity operation with the plug-ins its metadata lists, in the platform's order.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Drives one operation through plug-ins that are created by reflection from the class names in the
 * entity metadata, all sharing one OperationResult. The entities are loaded with every field and
 * checked by the validators the plug-ins add, then saved or deleted inside one transaction, which
 * is marked for rollback when a plug-in or the action throws. A failure before or inside the
 * transaction returns a failed result carrying its message rather than throwing. When only some
 * entities fail validation, success is set false, but the valid ones are still processed and the
 * after-transaction hooks still run.
 */
public class OperationServiceHelper {

    /**
     * Runs operation {@code operationKey} of {@code entityName} on the entities with the given primary keys.
     * Order: onPreparePropertys; onAddValidators and each validator (entities with errors drop out, a thrown
     * exception fails the operation); beforeExecuteOperationTransaction (a cancel stops); inside one
     * {@code TX.required()} transaction beginOperationTransaction, the operation's own action (save / delete /
     * none), endOperationTransaction; after the transaction afterExecuteOperationTransaction.
     * The option argument is not used.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, Object option) {
        OperationResult result = new OperationResult();
        String opType;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        MainEntityType type;
        DynamicObject[] datas;
        try {
            type = MetadataServiceHelper.getDataEntityType(entityName);
            opType = type == null ? null : type.getOperationType(operationKey);
            if (opType == null) {
                return fail(result, "Entity " + entityName + " has no operation " + operationKey);
            }
            for (String cls : type.getOperationPlugins(operationKey)) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(cls)
                        .getDeclaredConstructor().newInstance();
                plugin.setOperationResult(result);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepareArgs);
            }
            // Every field is loaded, so the prepared field list needs no further use.
            datas = validate(operationKey, plugins, OrmEngine.load(pks, entityName), result);
            if (datas.length == 0) {
                return fail(result, String.join("\n", result.getValidateErrors()));
            }

            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, datas);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(beforeArgs);
                if (beforeArgs.isCancel()) {
                    return fail(result, beforeArgs.getCancelMessage());
                }
            }
        } catch (Throwable e) {
            return fail(result, messageOf(e));
        }

        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, datas);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(beginArgs);
                }
                doAction(opType, type, entityName, datas);
                EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, datas);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(endArgs);
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        } catch (Throwable e) {
            return fail(result, messageOf(e));
        }

        if (!result.getValidateErrors().isEmpty()) {
            // Part of the entities failed validation: the others went through.
            result.setSuccess(false);
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, datas);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(afterArgs);
        }
        return result;
    }

    /**
     * Runs the validators the plug-ins add, each on the entities still valid; returns the entities without errors.
     */
    private static DynamicObject[] validate(String operationKey, List<AbstractOperationServicePlugIn> plugins,
            DynamicObject[] datas, OperationResult result) {
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validatorArgs);
        }
        List<ExtendedDataEntity> valid = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            valid.add(new ExtendedDataEntity(data));
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.initialize(operationKey, valid.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> error : validator.getErrors().entrySet()) {
                result.getValidateErrors().addAll(error.getValue());
                valid.remove(error.getKey());
            }
        }
        return valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    private static void doAction(String opType, MainEntityType type, String entityName, DynamicObject[] datas) {
        if ("save".equals(opType)) {
            SaveServiceHelper.save(datas);
        } else if ("delete".equals(opType)) {
            Object[] ids = Arrays.stream(datas).map(DynamicObject::getPkValue).toArray();
            DeleteServiceHelper.delete(entityName, new QFilter(type.getPrimaryKey().getName(), "in", ids).toArray());
        }
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    private static String messageOf(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
}
