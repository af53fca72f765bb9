/*
 * Registers a Host type with name and cpu properties, builds three hosts of it, and runs
 * comparison, and, and like conditions over them through evaluators from SimpleEvaluationHelper.
 * select keeps the names of the matching hosts in list order, so each assertion lists names in the
 * order alpha, beta, gamma.
 */
package com.raldaro.wcf.datasupport.query;

import static org.junit.Assert.assertEquals;

import com.raldaro.wcf.core.conditions.ConditionComparisonImpl;
import com.raldaro.wcf.core.conditions.ConditionsAndImpl;
import com.raldaro.wcf.data.query.ComparisonOperator;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.LocaleBundle;
import com.raldaro.wcf.datasupport.wcfdo.SimpleWritableDataObject;
import com.raldaro.wcf.datasupport.wcfdo.StdNamespace;
import com.raldaro.wcf.datasupport.wcfdo.StdProperty;
import com.raldaro.wcf.datasupport.wcfdo.StdType;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConditionQueryTest {

  private static SimpleWritableDataObject host(Type type, String name, double cpu) {
    SimpleWritableDataObject host = new SimpleWritableDataObject(type, name);
    host.set("name", name);
    host.set("cpu", cpu);
    return host;
  }

  private static List<String> select(Condition condition, List<SimpleWritableDataObject> hosts) throws Exception {
    // One evaluator per condition, applied to every host with the same time range instance.
    ConditionEvaluator evaluator = SimpleEvaluationHelper.INSTANCE.createEvaluator(condition);
    List<String> names = new ArrayList<String>();
    for (SimpleWritableDataObject host : hosts) {
      if (evaluator.evaluate(host, SpecificTimeRange.getInstance())) {
        names.add((String) host.get("name"));
      }
    }
    return names;
  }

  @Test
  public void conditionSelectsTheObjectsOfARegisteredTypeThatMatch() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    LocaleBundle strings = LocaleBundle.getInstance("com/raldaro/wcf/datasupport/query", loader);
    StdNamespace namespace = new StdNamespace("querytest", strings, loader);
    // The type must be in a namespace that TypeRegistry holds before getType below can find it as
    // querytest:Host. The registry is static, so the namespace stays registered for the rest of
    // the JVM.
    StdType hostType = ((StdType) TypeRegistry.WCF_DATA_OBJECT).subtype("Host", "querytest", null, strings, loader);
    hostType.addProperty(new StdProperty(hostType, "name", TypeRegistry.WCF_STRING, false, false, null));
    hostType.addProperty(new StdProperty(hostType, "cpu", TypeRegistry.WCF_DOUBLE, false, false, null));
    namespace.addType(hostType);
    TypeRegistry.addNamespace(namespace);

    Type type = TypeRegistry.getType("querytest:Host");
    List<SimpleWritableDataObject> hosts = Arrays.asList(
        host(type, "alpha", 12.5), host(type, "beta", 91.0), host(type, "gamma", 75.0));

    // cpu above 70: alpha at 12.5 fails, while beta at 91.0 and gamma at 75.0 pass.
    Condition busy = new ConditionComparisonImpl.Builder("cpu", ComparisonOperator.greater).rhs(70.0).build();
    assertEquals(Arrays.asList("beta", "gamma"), select(busy, hosts));

    Condition namedBeta = new ConditionComparisonImpl.Builder("name", ComparisonOperator.equals)
        .rhs("BETA").caseInsensitive(true).build();
    // BETA matches beta only because the comparison ignores case. Anded with busy, beta alone is
    // left.
    assertEquals(Arrays.asList("beta"), select(new ConditionsAndImpl(busy, namedBeta), hosts));

    // In a like pattern only % and _ are wildcards; a '.' matches itself.
    Condition likeGamma = new ConditionComparisonImpl.Builder("name", ComparisonOperator.like).rhs("_a%a").build();
    // _a%a needs one letter, then an a, then anything, then a final a. gamma fits; alpha and beta
    // have no a as their second letter.
    assertEquals(Arrays.asList("gamma"), select(likeGamma, hosts));
    Condition likeDot = new ConditionComparisonImpl.Builder("name", ComparisonOperator.like).rhs("%m.a").build();
    // If the dot matched any character, gamma would match through m, m, a.
    assertEquals(Arrays.asList(), select(likeDot, hosts));
  }
}
