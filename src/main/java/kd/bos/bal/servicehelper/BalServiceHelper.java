/*
 * Runs balance service calls by method name against one shared BalServiceImpl instance through
 * reflection. invokeBalService wraps the reflective call in a TX.notSupported handle on the
 * calling thread. invokeBalServiceByRpc demands an appId, hands invokeBalService to another
 * executor from BalPoolUtil and waits on the Future. findMethod picks the first public method
 * whose name and argument types fit, and rethrow converts whatever the call threw into an
 * unchecked exception.
 */
package kd.bos.bal.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.mservice.BalServiceImpl;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额服务调用（不走 MQ 时使用）：按方法名调用应用的余额服务 BalServiceImpl。
 * 服务像远程调用一样运行在调用方事务之外。
 */
public class BalServiceHelper {

    private static final BalServiceImpl SERVICE = new BalServiceImpl();

    private BalServiceHelper() {
    }

    /**
     * 同节点内调用：在调用方线程中执行，调用方的事务挂起
     */
    public static Object invokeBalService(String appId, String method, Object... args) {
        BalLogUtil.info("BalServiceHelper.invokeBalService: appId = {}, method = {}", appId, method);
        try (TXHandle tx = TX.notSupported("invokeBalService")) {
            return invoke(method, args);
        }
    }

    /**
     * 远程调用：在余额线程池中执行并等待结果
     */
    public static Object invokeBalServiceByRpc(String appId, String method, Object... args) {
        BalLogUtil.info("BalServiceHelper.invokeBalServiceByRpc: appId = {}, method = {}", appId, method);
        // A remote call is routed by its app: without one there is no service to answer.
        if (StringUtils.isBlank(appId)) {
            throw new KDBizException(ResManager.loadKDString("余额服务{0}调用缺少应用。", "BalServiceHelper_3",
                    "bos-biz-balance", method));
        }
        // The task goes through invokeBalService, so the worker thread also runs the call outside
        // any transaction; get() blocks until it returns or throws.
        Future<Object> result = BalPoolUtil.submitByOtherExecutor(() -> invokeBalService(appId, method, args));
        try {
            return result.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting, so code higher up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new KDBizException(ResManager.loadKDString("余额服务{0}调用被中断。", "BalServiceHelper_1",
                    "bos-biz-balance", method));
        } catch (ExecutionException e) {
            throw rethrow(e.getCause());
        }
    }

    private static Object invoke(String methodName, Object[] args) {
        Method method = findMethod(methodName, args);
        try {
            return method.invoke(SERVICE, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw rethrow(e);
        }
    }

    private static Method findMethod(String methodName, Object[] args) {
        // getMethods returns public methods, inherited ones included, in no particular order, so
        // when two overloads both accept the arguments either may be chosen.
        for (Method method : BalServiceImpl.class.getMethods()) {
            if (method.getName().equals(methodName) && isMatch(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new KDBizException(ResManager.loadKDString("余额服务不支持方法{0}。", "BalServiceHelper_0",
                "bos-biz-balance", methodName));
    }

    private static boolean isMatch(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any parameter; a primitive parameter never fits a non-null
            // argument, because isInstance on a primitive class always returns false.
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static RuntimeException rethrow(Throwable e) {
        // Runtime exceptions come back unchanged for the caller to throw; errors are thrown here,
        // and checked throwables are wrapped in IllegalStateException.
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new IllegalStateException(e);
    }
}
