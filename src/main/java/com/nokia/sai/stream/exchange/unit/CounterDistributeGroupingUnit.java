/*
 * Routes each counter to at most one named grouping, picked by the first rule that matches it.
 * setParams supplies the rule text, prepare parses it into rules indexed by counter class,
 * setMultiGrouping supplies the groupings, and execute sends each counter on. So setParams must
 * come before prepare, and both must come before execute.
 */
package com.nokia.sai.stream.exchange.unit;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.MultiGroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.exchange.service.DistributeRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CounterDistributeGroupingUnit extends ItemUnit implements MultiGroupingHandle {

    private static final long serialVersionUID = 1L;

    private Map<String, IGrouping> groupings;

    private List<ParamDefConfig> params;

    /**
     * Key: class name of counter<br/>
     * Value: list of distribute rules
     */
    private Map<String, List<DistributeRule>> distributeRulesMap = new HashMap<String, List<DistributeRule>>();


    @Override
    public void init() throws AppException {}

    @Override
    public void prepare() throws AppException {
        if (this.params == null) { return;}
        for (ParamDefConfig paramDefConfig : this.params) {
            String groupingKey = paramDefConfig.getParamName();
            // Each param name is a grouping key and its value holds rules separated by "#", so
            // "a#b" yields two rules for that key.
            String[] rules = paramDefConfig.getParamValue().split("#");
            for (String rule : rules) {
                DistributeRule distributeRule = new DistributeRule(groupingKey, rule);
                // Rules are grouped by the counter class each one names, keeping config order
                // within a class.
                List<DistributeRule> distributeRules = this.distributeRulesMap.get(distributeRule.getCounterClass());
                if (distributeRules == null) {
                    distributeRules = new ArrayList<DistributeRule>();
                    this.distributeRulesMap.put(distributeRule.getCounterClass(), distributeRules);
                }
                distributeRules.add(distributeRule);
            }
        }
    }

    @Override
    public void setMultiGrouping(Map<String, IGrouping> groupings) {
        this.groupings = groupings;
    }

    @Override
    public Object execute(Object data) {
        CounterEntity counter = (CounterEntity) data;
        // Looked up by runtime class name; a counter whose class has no rules is dropped.
        List<DistributeRule> distributeRules = this.distributeRulesMap.get(counter.getClass().getName());
        if (distributeRules == null) {
            return null;
        }
        for (DistributeRule distributeRule : distributeRules) {
            if (!distributeRule.matching(counter)) { continue;}
            IGrouping grouping = this.groupings.get(distributeRule.getGroupingKey());
            if (grouping != null) {
                grouping.send(data);
            }
            // Stops at the first match even if its grouping is not registered, which leaves the
            // counter unsent.
            break;
        }
        // Output leaves only through grouping.send.
        return null;
    }

    @Override
    public void setParams(List<ParamDefConfig> params) {
        this.params = params;
    }

}
