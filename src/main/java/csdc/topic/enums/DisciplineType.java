/*
 * Enumerates the disciplines. Each constant holds a display string that can differ from its name
 * (港澳台问题 holds 港澳台问题研究), and getByValue maps that string back to the constant.
 */
package csdc.topic.enums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum DisciplineType {
    法学("法学"),
    港澳台问题("港澳台问题研究"),
    管理学("管理学"),
    国际问题研究("国际问题研究"),
    交叉学科("交叉学科"),
    教育学("教育学"),
    经济学("经济学"),
    考古学("考古学"),
    历史学("历史学"),
    逻辑学("逻辑学"),
    马克思主义("马克思主义"),
    民族学与文化学("民族学与文化学"),
    社会学("社会学"),
    体育学("体育学"),
    统计学("统计学"),
    图书馆情报与文化学("图书馆、情报与文献学"),
    外国文学("外国文学"),
    未知学科("未知学科"),
    心理学("心理学"),
    新闻学与传播学("新闻学与传播学"),
    艺术学("艺术学"),
    语言学("语言学"),
    哲学("哲学"),
    政治学("政治学"),
    中国文学("中国文学"),
    宗教学("宗教学");

    private String value;
    private static final Logger LOGGER = LoggerFactory.getLogger(DisciplineType.class);

    /**
     * Scans every constant and compares the stored string, not the constant name. A null or
     * unmatched value is logged as an error and yields null, so callers must check for null.
     */
    public static DisciplineType getByValue(String value) {
        for (DisciplineType disciplineType : DisciplineType.values()) {
            if (disciplineType.value.equals(value)) {
                return disciplineType;
            }
        }
        LOGGER.error("找不到类型：{}", value);
        return null;
    }

    DisciplineType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
