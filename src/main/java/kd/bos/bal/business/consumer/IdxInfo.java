/*
 * Groups five column positions so rows can be read by index.
 */
package kd.bos.bal.business.consumer;

/**
 * 临时异步信息表（_aq）查询结果的列位置。
 */
class IdxInfo {
    int idIdx;
    int billIdIdx;
    int ruleIdIdx;
    int createTimeIdx;
    int idsDelIdx;
}
