package mxff;

/**
 * A relationship as the host sees it: the oids of its ends and its rule.
 */
public class ffRelationship extends ffBasics
{
    private String from;
    private String to;
    private String rule;

    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getRule() { return rule; }
    public void setRule(String rule) { this.rule = rule; }
}
