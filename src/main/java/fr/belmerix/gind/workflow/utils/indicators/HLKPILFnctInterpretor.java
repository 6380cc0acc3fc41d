/*
 * Runs a small Java-like language stored as text in a graph node property. interpret() fetches the
 * node through CoreGov, reads the property named by propNameKPIL, parses the text into a block and
 * walks that block against a Task built from the node. Overloads of interpret, one per syntax-tree
 * class, dispatch statements and expressions recursively. Expressions yield Floats, Booleans,
 * Strings, graph nodes, properties or indicator values, and statements pass a return value upward.
 * Every step of a run shares the instance's returned flag and the context's symbol table and
 * analysis status. In the detection analysis phase, many null operands mark the context partial
 * and yield null instead of throwing, and that null then spreads through the enclosing expressions
 * and conditions.
 */
package fr.belmerix.gind.workflow.utils.indicators;

import fr.belmerix.gind.dsl.kpil.interpretor.function.KPILFnctVariable;
import fr.belmerix.gind.dsl.kpil.parser.function.KPILFnctParser;
import fr.belmerix.gind.dsl.kpil.parser.function.ParseResult;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.NodeList;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.body.MethodDeclaration;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.body.VariableDeclarator;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.AssignExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.BinaryExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.BooleanLiteralExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.DoubleLiteralExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.Expression;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.FieldAccessExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.IntegerLiteralExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.MethodCallExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.NameExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.NullLiteralExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.SourceExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.StringLiteralExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.TargetExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.ThisExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.UnaryExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.expr.VariableDeclarationExpr;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.BlockStmt;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.EmptyStmt;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.ExpressionStmt;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.IfStmt;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.ReturnStmt;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.stmt.Statement;
import fr.belmerix.gind.dsl.kpil.parser.function.ast.type.Type;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbIndicatorValueType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiLines;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode.Geolocation;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbSimulatedValue;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbFormtypeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.IndicatorValueHelper;
import fr.belmerix.gind.models.generic.modeler.meta_model.MetaModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.AbstractCollaborativeNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;
import fr.belmerix.gind.workflow.utils.indicators.HLKPILFnctInterpretorContext.AnalyzisStatus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The four-argument constructor binds an instance to one node, one property name and one context.
 * The one-argument form leaves those fields null, so with it only the overloads that receive the
 * context as an argument can be used.
 */
public class HLKPILFnctInterpretor {

    public static Logger LOG = LoggerFactory.getLogger(HLKPILFnctInterpretor.class);

    /**
     * Remote core service used to fetch nodes and edges and to run the Cypher queries built for
     * relation method calls.
     */
    private CoreGov core;

    private String nodeId;
    private String propNameKPIL;
    private HLKPILFnctInterpretorContext context;
    /**
     * Text of the code last read by interpret(); it stays null until a node with a non-blank code
     * property has been run.
     */
    private String code;

    /**
     * Label of the form "<node name> - <property name>" used in trace messages; it is set only
     * when code is about to run and is null before that.
     */
    private String name = null;
    /**
     * Counts the runs of this instance, while globalUsageIndex counts runs across every instance
     * of the class; both appear only in the trace line.
     */
    private int localUsageIndex = 0;
    private static int globalUsageIndex = 0;

    /**
     * Set once a return statement has run, so that the enclosing blocks run no further statement.
     */
    private boolean returned = false;

    /**
     * Leaves nodeId, propNameKPIL and context null, so interpret(), getNodeById and getEdgeById
     * cannot be used on such an instance.
     */
    public HLKPILFnctInterpretor(CoreGov core) {
        this.core = core;
    }

    /**
     * The context supplies the symbol table, the analysis-phase flag and the collaboration and
     * knowledge-space names used in every core request.
     */
    public HLKPILFnctInterpretor(CoreGov core, String nodeId, String propNameKPIL, HLKPILFnctInterpretorContext context) {
        this(core);
        this.nodeId = nodeId;
        this.propNameKPIL = propNameKPIL;
        this.context = context;
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public CoreGov getCore() {
        return core;
    }

    public String getName() {
        return name;
    }

    public HLKPILFnctInterpretorContext getContext() {
        return context;
    }

    /**
     * Steps run in a fixed order: fetch the node, reset the symbol table so that variables from an
     * earlier run vanish, read the code, parse it, then clear the returned flag before walking the
     * block. Without that last step, a return from a previous run would stop every block at once.
     * A missing node, a missing property or blank text makes the call do nothing, and the value
     * the block yields is not kept here.
     */
    public void interpret() throws Exception {
        GJaxbNode node = getNodeById(nodeId);
        // The Task wraps the fetched node and is what this, source and the task-based specific
        // methods act on during the run.
        Task task = new Task(node, null, null);
        if (node != null) {
            context.resetSymbolTable();
            GJaxbProperty prop = GenericModelHelper.findProperty(propNameKPIL, node.getProperty());
            // Text made only of whitespace, such as "   ", counts as no code.
            if (prop != null && !prop.getValue().isBlank()) {
                code = prop.getValue();
                if (!code.isBlank()) {
                    KPILFnctParser parser = new KPILFnctParser();
                    ParseResult<BlockStmt> blockOpt = parser.parse(code);
                    BlockStmt block = blockOpt.getResult().get();
                    name = GenericModelHelper.getName(node) + " - " + propNameKPIL;
                    // Both counters are pre-incremented, so the first run of the first instance
                    // logs [1 -- 1].
                    LOG.trace("[{} -- {}] interpret ll code: {}", ++globalUsageIndex, ++localUsageIndex, name);
                    returned = false;
                    interpret(block, task, context);
                }
            }
        }
    }

    /**
     * Builds a get-node request scoped to the collaboration and knowledge space named by the
     * context field, and returns the node carried by the response.
     */
    public GJaxbNode getNodeById(String id) throws Exception {
        GJaxbGetNode req = new GJaxbGetNode();
        req.setId(id);
        req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        req.getSelectedKnowledgeSpace().setCollaborationName(context.getCollaborationName());
        req.getSelectedKnowledgeSpace().setKnowledgeName(context.getKnowledgeSpaceName());

        GJaxbGetNodeResponse resp = core.getNode(req);
        return resp.getNode();
    }

    /**
     * Same request shape as getNodeById, but for an edge.
     */
    public GJaxbEdge getEdgeById(String id) throws Exception {
        GJaxbGetEdge req = new GJaxbGetEdge();
        req.setId(id);
        req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        req.getSelectedKnowledgeSpace().setCollaborationName(context.getCollaborationName());
        req.getSelectedKnowledgeSpace().setKnowledgeName(context.getKnowledgeSpaceName());
        GJaxbGetEdgeResponse resp = core.getEdge(req);
        return resp.getEdge();
    }

    /**
     * Runs a method body with a fresh returned flag but keeps the current symbol table, so
     * variables already declared stay visible. A body that is not a block throws, and a missing
     * body gives null. The cast holds because return statements are the only statements that
     * produce a non-null result, so a block yields either null or an indicator value.
     */
    public GJaxbIndicatorValueType interpret(MethodDeclaration method, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        if (method.getBody().isPresent()) {
            if (method.getBody().get() instanceof BlockStmt) {
                final BlockStmt block = method.getBody().get();

                returned = false;
                return (GJaxbIndicatorValueType) interpret(block, source, context);
            } else {
                throw new Exception("Not implemented !!!: " + method.getClass());
            }
        }
        return null;
    }

    /**
     * Blocks, if statements and return statements pass a value back, so a value produced by a
     * return inside an if branch reaches the caller of the enclosing block; expression statements
     * yield null.
     */
    public Object interpret(Statement statement, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        // Dispatches on the concrete statement class. Expression and empty statements fall through
        // to the null at the end, and any other statement kind throws, naming its class.
        if (statement instanceof BlockStmt) {
            return interpret((BlockStmt) statement, source, context);
        } else if (statement instanceof IfStmt) {
            return interpret((IfStmt) statement, source, context);
        } else if (statement instanceof ExpressionStmt) {
            interpret((ExpressionStmt) statement, source, context);
        } else if (statement instanceof EmptyStmt) {
            // nothing to do
        } else if (statement instanceof ReturnStmt) {
            return interpret((ReturnStmt) statement, source, context);
        } else {
            throw new Exception("Not implemented !!!: " + statement.getClass());
        }
        return null;
    }

    /**
     * The statements run in order until a return statement has run, here or in a nested block or
     * branch; the block yields the result of the last statement run.
     */
    public Object interpret(BlockStmt block, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        // lastResult starts as null, so an empty block, or one made only of expression statements,
        // yields null.
        Object lastResult = null;
        // The returned flag is cleared only by interpret() and interpret(MethodDeclaration, ...).
        // Calling this overload directly after a return has run on this instance therefore runs no
        // statement.
        NodeList<Statement> statements = block.getStatements();
        // The returned check sits in the loop condition, so once a nested return sets the flag,
        // this loop and every enclosing block's loop stop before their next statement. Example: in
        // { if (c) { return 1; } x = 2; } with c true, the inner block yields the indicator for 1,
        // the if passes it up, and the outer loop stops before x = 2 and yields that indicator.
        for (int i = 0; i < statements.size() && !returned; i++) {
            Statement statement = statements.get(i);
            lastResult = interpret(statement, source, context);
        }
        return lastResult;
    }

    /**
     * The expression is evaluated before the flag is set, so the flag is raised only once the
     * value exists.
     */
    private GJaxbIndicatorValueType interpret(ReturnStmt returnStmt, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        LOG.trace("interpret ReturnStmt: {}", returnStmt.getTokenRange().get());

        Object returnObj = interpret(returnStmt.getExpression().get(), source, context);
        returned = true;

        // A Float such as 3.0 from return 3 is wrapped as an indicator value whose simulated
        // precise value is 3.0. An indicator value or null passes through unchanged, and any other
        // result, such as a Boolean or a String, fails the cast with ClassCastException.
        if (returnObj instanceof Float) {
            GJaxbIndicatorValueType res = new GJaxbIndicatorValueType();
            res.setSimulatedValue(new GJaxbSimulatedValue());
            res.getSimulatedValue().setPrecise((Float) returnObj);
            return res;
        } else {
            LOG.trace("returnObj = {}", returnObj);
            return (GJaxbIndicatorValueType) returnObj;
        }
    }

    /**
     * A null condition in the detection analysis phase marks the analysis partial and runs neither
     * branch; outside that phase it throws. A non-Boolean condition throws ClassCastException. The
     * branch run gives its result; no branch run gives null.
     */
    private Object interpret(IfStmt ifStmt, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        Boolean condition = (Boolean) interpret(ifStmt.getCondition(), source, context);
        // A null condition arises, for example, when a comparison inside it met a null operand
        // during detection analysis and has already marked the context partial.
        if (condition == null) {
            if (context.isDetectionAnalysisPhase()) {
                context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                return null;
            } else
                throw new Exception("Condition '" + ifStmt.getCondition() + "' cannot be null !!!");
        } else {
            // Only the chosen branch is evaluated, so method calls or assignments in the other
            // branch have no effect.
            if (condition) {
                LOG.trace("condition '{}' => true", getName());
                return interpret(ifStmt.getThenStmt(), source, context);
            } else {
                LOG.trace("condition '{}' => false", getName());
                // A false condition with no else yields null, the same as a then branch that did
                // not return.
                if (ifStmt.getElseStmt().isPresent()) {
                    return interpret(ifStmt.getElseStmt().get(), source, context);
                }
            }
        }
        return null;
    }

    /**
     * The expression's value is dropped; only its side effects, such as an assignment or a
     * variable declaration, matter.
     */
    private void interpret(ExpressionStmt expStmt, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        interpret(expStmt.getExpression(), source, context);
    }

    /**
     * Dispatches by concrete expression class in a fixed order, and unlisted kinds throw naming
     * their class. Literals give Float, String or Boolean, this and source give the running model,
     * and a field access on a node usually gives the property object rather than its text.
     */
    private Object interpret(Expression expression, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        if (expression instanceof BinaryExpr) {
            return interpret((BinaryExpr) expression, source, context);
        } else if (expression instanceof UnaryExpr) {
            return interpret((UnaryExpr) expression, source, context);
        } else if (expression instanceof FieldAccessExpr) {
            return interpret((FieldAccessExpr) expression, source, context);
        } else if (expression instanceof IntegerLiteralExpr) {
            return interpret((IntegerLiteralExpr) expression, source, context);
        } else if (expression instanceof DoubleLiteralExpr) {
            return interpret((DoubleLiteralExpr) expression, source, context);
        } else if (expression instanceof StringLiteralExpr) {
            return interpret((StringLiteralExpr) expression, source, context);
        } else if (expression instanceof BooleanLiteralExpr) {
            return interpret((BooleanLiteralExpr) expression, source, context);
        } else if (expression instanceof NullLiteralExpr) {
            return interpret((NullLiteralExpr) expression, source, context);
        } else if (expression instanceof MethodCallExpr) {
            return interpret((MethodCallExpr) expression, source, context);
        } else if (expression instanceof NameExpr) {
            return interpret((NameExpr) expression, source, context);
        } else if (expression instanceof AssignExpr) {
            return interpret((AssignExpr) expression, source, context);
        } else if (expression instanceof ThisExpr) {
            return interpret((ThisExpr) expression, source, context);
        } else if (expression instanceof SourceExpr) {
            return interpret((SourceExpr) expression, source, context);
        } else if (expression instanceof TargetExpr) {
            return interpret((TargetExpr) expression, source, context);
        } else if (expression instanceof VariableDeclarationExpr) {
            return interpret((VariableDeclarationExpr) expression, source, context);
        } else if (expression instanceof UnaryExpr) {
            return interpret((UnaryExpr) expression, source, context);
        } else {
            throw new Exception("Not implemented !!!: " + expression.getClass());
        }
    }

    /**
     * The target is evaluated like any other expression. Only a field access on a node, which
     * returns the GJaxbProperty with its meta-property and node attached as user data, can be
     * written. The value is evaluated even when the target is null, and a null target only logs an
     * error. Any other non-null target, such as a variable holding a Float, throws. The assignment
     * itself yields null.
     */
    private Object interpret(AssignExpr assignExpr, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        Object left = interpret(assignExpr.getTarget(), source, context);
        Object right = interpret(assignExpr.getValue(), source, context);
        if (left != null) {
            if (left instanceof GJaxbProperty) {
                GJaxbProperty leftProp = (GJaxbProperty) left;
                GJaxbNode node = (GJaxbNode) leftProp.getUserData("node");
                GJaxbMetaProperty metaProp = (GJaxbMetaProperty) leftProp.getUserData("metaProperty");
                // Relies on the metaProperty user data set by the field-access overload. METRIC
                // properties store JSON, so the stored value is parsed, its theoric precise value
                // is replaced and the whole value is serialised again.
                if (metaProp.getType().equals(GJaxbFormtypeType.METRIC)) {
                    GJaxbIndicatorValueType indVal = IndicatorValueHelper.parseMetricValue(leftProp.getValue());
                    if (indVal.getTheoricValue().isSetPrecise()) {
                        // The right-hand side must be a Float, for example 5.0 from the literal 5;
                        // an indicator value or a String here fails the cast.
                        indVal.getTheoricValue().setPrecise((Float) right);
                        leftProp.setValue(IndicatorValueHelper.toCanonicalMetricJSON(indVal));
                    } else {
                        throw new Exception("Not implemented !!!");
                    }
                } else {
                    // Non-metric properties take the value's text, so a Float 5.0 is stored as
                    // "5.0" and a null value stores null.
                    leftProp.setValue(right != null ? right.toString() : null);
                }
            } else {
                throw new Exception("Not implemented !!!");
            }
        } else {
            LOG.error("Left operand is null");
        }
        return null;
    }

    /**
     * Each operator but && evaluates both operands, left then right, before checking either for
     * null, so side effects of both always occur.
     */
    private Object interpret(BinaryExpr condition, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        // Every path in each case returns or throws, so no case falls through to the next. Any
        // operator without a case reaches the throw after the switch.
        switch (condition.getOperator()) {
            case EQUALS:
                Object left_eq = interpret(condition.getLeft(), source, context);
                Object right_eq = interpret(condition.getRight(), source, context);
                // Equality uses Object.equals, so 2 == 2.0 is true because both literals become
                // Float 2.0, while a Float against a String is false.
                if (left_eq == null && right_eq == null) {
                    // on considère que la comparaison nulle == nulle => true
                    return true;
                } else if (left_eq == null && right_eq != null) {
                    // on considère que la comparaison nulle == non nulle => false
                    return false;
                } else if (left_eq != null && right_eq == null) {
                    // on considère que la comparaison nulle == non nulle => false
                    return false;
                } else
                    return left_eq.equals(right_eq);
            case NOT_EQUALS:
                Object left_neq = interpret(condition.getLeft(), source, context);
                Object right_neq = interpret(condition.getRight(), source, context);
                // Not-equal is the exact negation of the equality rules, including null != null
                // being false.
                if (left_neq == null && right_neq == null) {
                    // on considère que la comparaison nulle != nulle => false
                    return false;
                } else if (left_neq == null && right_neq != null) {
                    // on considère que la comparaison nulle != non nulle => true
                    return true;
                } else if (left_neq != null && right_neq == null) {
                    // on considère que la comparaison nulle != non nulle => true
                    return true;
                } else
                    return !left_neq.equals(right_neq);
            case LESS:
                Object left_l = interpret(condition.getLeft(), source, context);
                Object right_l = interpret(condition.getRight(), source, context);
                // Nulls are checked left first, so when both operands are null the message names
                // the left expression. The remaining operands are cast to Number and compared as
                // float, so 2 < 2.5 gives true, while an indicator value, Boolean or String
                // operand throws ClassCastException.
                if (left_l == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("left expression '" + condition.getLeft() + "' is null !!!");
                    }
                } else if (right_l == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("right expression '" + condition.getRight() + "' is null !!!");
                    }
                } else
                    return ((Number) left_l).floatValue() < ((Number) right_l).floatValue();
            // Same null handling and float comparison as LESS, with the opposite ordering.
            case GREATER:
                Object left_g = interpret(condition.getLeft(), source, context);
                Object right_g = interpret(condition.getRight(), source, context);
                if (left_g == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("left expression '" + condition.getLeft() + "' is null !!!");
                    }
                } else if (right_g == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("right expression '" + condition.getRight() + "' is null !!!");
                    }
                } else
                    return ((Number) left_g).floatValue() > ((Number) right_g).floatValue();
            case LESS_EQUALS:
                Object left_le = interpret(condition.getLeft(), source, context);
                Object right_le = interpret(condition.getRight(), source, context);
                if (left_le == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("left expression '" + condition.getLeft() + "' is null !!!");
                    }
                } else if (right_le == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("right expression '" + condition.getRight() + "' is null !!!");
                    }
                } else
                    return ((Number) left_le).floatValue() <= ((Number) right_le).floatValue();
            case GREATER_EQUALS:
                Object left_ge = interpret(condition.getLeft(), source, context);
                Object right_ge = interpret(condition.getRight(), source, context);
                if (left_ge == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("left expression '" + condition.getLeft() + "' is null !!!");
                    }
                } else if (right_ge == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("right expression '" + condition.getRight() + "' is null !!!");
                    }
                } else
                    return ((Number) left_ge).floatValue() >= ((Number) right_ge).floatValue();
            case PLUS:
                Object left_p = interpret(condition.getLeft(), source, context);
                Object right_p = interpret(condition.getRight(), source, context);
                if (left_p == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("left expression '" + condition.getLeft() + "' is null !!!");
                    }
                } else if (right_p == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("right expression '" + condition.getRight() + "' is null !!!");
                    }
                } else {
                    // Only Float and indicator-value operands reach the shared calculator, in any
                    // mix, for example 2 + an indicator value. A String operand throws, so there
                    // is no string concatenation.
                    if (isCompatible(left_p, right_p)) {
                        return HLKPILOperator.calculate(left_p, right_p, "+");
                    } else
                        throw new Exception("Not implemented !!!");
                }
            case MINUS:
                Object left_m = interpret(condition.getLeft(), source, context);
                Object right_m = interpret(condition.getRight(), source, context);
                if (left_m == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("left expression '" + condition.getLeft() + "' is null !!!");
                    }
                } else if (right_m == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("right expression '" + condition.getRight() + "' is null !!!");
                    }
                } else {
                    // Same null and type checks as PLUS, then the shared calculator with the "-"
                    // symbol.
                    if (isCompatible(left_m, right_m)) {
                        return HLKPILOperator.calculate(left_m, right_m, "-");
                    } else
                        throw new Exception("Not implemented !!!");
                }
            case MULTIPLY:
                Object left_mult = interpret(condition.getLeft(), source, context);
                Object right_mult = interpret(condition.getRight(), source, context);
                if (left_mult == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("left expression '" + condition.getLeft() + "' is null !!!");
                    }
                } else if (right_mult == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("right expression '" + condition.getRight() + "' is null !!!");
                    }
                } else {
                    // Same null and type checks as PLUS, then the shared calculator with the "*"
                    // symbol.
                    if (isCompatible(left_mult, right_mult)) {
                        return HLKPILOperator.calculate(left_mult, right_mult, "*");
                    } else
                        throw new Exception("Not implemented !!!");
                }
            case DIVIDE:
                Object left_div = interpret(condition.getLeft(), source, context);
                Object right_div = interpret(condition.getRight(), source, context);
                if (left_div == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("left expression '" + condition.getLeft() + "' is null !!!");
                    }
                } else if (right_div == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("right expression '" + condition.getRight() + "' is null !!!");
                    }
                } else {
                    if (isCompatible(left_div, right_div)) {
                        // A zero divisor is passed on to HLKPILOperator like any other value;
                        // nothing here tests for it.
                        return HLKPILOperator.calculate(left_div, right_div, "/");
                    } else
                        throw new Exception("Not implemented !!!");
                }
            case AND:
                // The cast comes before the null check, so a non-Boolean left operand throws
                // ClassCastException.
                Boolean left_and = (Boolean) interpret(condition.getLeft(), source, context);
                if (left_and == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("left expression '" + condition.getLeft() + "' is null !!!");
                    }
                }
                // The right operand is evaluated only when the left is true, so a left operand
                // such as a null check guards it.
                if (left_and == false)
                    return false;
                Boolean right_and = (Boolean) interpret(condition.getRight(), source, context);
                if (right_and == null) {
                    if (context.isDetectionAnalysisPhase()) {
                        context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                        return null;
                    } else {
                        throw new Exception("right expression '" + condition.getRight() + "' is null !!!");
                    }
                }
                // Both operands are known to be non-null here and the left one is true, so this
                // equals right_and.
                return left_and && right_and;
        }
        // Reached by any operator that has no case above; the message carries the operator's text
        // form.
        throw new Exception("Not implemented !!!: " + condition.getOperator().asString());
    }

    /**
     * Integer and double literals both arrive as Float, so 2 + 3.5 passes, while a String,
     * Boolean, property object or graph node does not.
     */
    private boolean isCompatible(Object left, Object right) {
        return (left instanceof Float || left instanceof GJaxbIndicatorValueType)
                &&
                (right instanceof Float || right instanceof GJaxbIndicatorValueType);
    }

    /**
     * The scope is evaluated first. A null scope, such as target.x, or any scope other than a node
     * or a geolocation, gives null rather than throwing.
     */
    private Object interpret(FieldAccessExpr fieldAccessExpr, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        Object fieldAccess = interpret(fieldAccessExpr.getScope(), source, context);

        if (fieldAccess != null) {
            if (fieldAccess instanceof GJaxbNode) {
                GJaxbNode node = (GJaxbNode) fieldAccess;
                String propertyName = fieldAccessExpr.getNameAsString().trim();
                // status is matched before the property list, so a property named status can never
                // be read this way. The name was trimmed, so " status" matches too.
                if (propertyName.equals("status"))
                    return node.getStatus();
                // A missing property gives null without touching the metamodel.
                GJaxbProperty fieldProp = GenericModelHelper.findProperty(propertyName, node.getProperty());
                if (fieldProp != null) {
                    // The concept lookup happens only when the property exists, and it throws if
                    // the node's type is unknown in this collaboration and knowledge space.
                    GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(node.getType(), context.getCollaborationName(), context.getKnowledgeSpaceName());
                    if (concept == null) {
                        throw new Exception("Impossible to find type: " + node.getType());
                    }
                    GJaxbMetaProperty metaProp = MetaModelHelper.findMetaProperty(propertyName, concept.getMetaProperty());
                    // The property object itself is returned rather than its value, tagged so that
                    // the assignment overload can check its meta type and write it in place.
                    fieldProp.setUserData("metaProperty", metaProp);
                    fieldProp.setUserData("node", node);

                }
                return fieldProp;
            } else if (fieldAccess instanceof Geolocation) {
                Geolocation geo = (Geolocation) fieldAccess;
                String propertyName = fieldAccessExpr.getNameAsString();
                if (propertyName.equals("radius")) {
                    // Only the first item view is read, so the radii of any further views are
                    // ignored; unlike the node case, this name is not trimmed.
                    return geo.getItemView().getFirst().getCircle().getCircleDefinition().getRadius();
                } else {
                    throw new Exception("Not implemented !!!");
                }
            }
        }
        return null;
    }


    /**
     * Negation multiplies the operand by -1 as the arithmetic operators do: -3.0 gives 3.0, and an
     * indicator value gives an indicator value (see HLKPILOperator). A null operand throws.
     */
    private Object interpret(UnaryExpr unaryExpr, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        if (unaryExpr.getOperator().equals(UnaryExpr.Operator.MINUS)) {
            return HLKPILOperator.calculate(-1F, interpret(unaryExpr.getExpression(), source, context), "*");
        } else if (unaryExpr.getOperator().equals(UnaryExpr.Operator.LOGICAL_COMPLEMENT)) {
            return !((Boolean) interpret(unaryExpr.getExpression(), source, context));
        } else
            return (Float) interpret(unaryExpr.getExpression(), source, context);
    }

    /**
     * Integer and double literals both become Float, so 2 and 2.0 are equal under ==, and large
     * integers lose precision: 16777217 becomes 16777216.
     */
    private Float interpret(IntegerLiteralExpr literal, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        return Float.valueOf(literal.getValue());
    }

    private Float interpret(DoubleLiteralExpr literal, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        return Float.valueOf(literal.getValue());
    }

    private String interpret(StringLiteralExpr literal, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        return literal.getValue();
    }

    private Boolean interpret(BooleanLiteralExpr literal, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        return literal.getValue();
    }

    /**
     * Yields null, which == and != treat as a value and every other operator treats as a missing
     * operand.
     */
    private Object interpret(NullLiteralExpr literal, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        return null;
    }

    /**
     * When a scope is present, it is evaluated before anything else. A null scope marks the
     * analysis partial or throws, so a call on target never reaches the specific methods.
     */
    private Object interpret(MethodCallExpr methodCall, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {

        String methodName = methodCall.getNameAsString();

        Object input = null;
        if (methodCall.getScope().isPresent()) {
            input = interpret(methodCall.getScope().get(), source, context);
            if (input == null) {
                if (context.isDetectionAnalysisPhase()) {
                    context.setAnalyzisStatus(AnalyzisStatus.PARTIAL);
                    return null;
                } else {
                    throw new Exception("Impossible to find scope in method: " + methodCall.getNameAsString());
                }
            }
        }

        // Names in the specific-method set are handled by the switch, and a name in that set with
        // no case throws IllegalArgumentException. Otherwise a node scope turns the name into a
        // relation traversal, and any other name, with no scope or with a scope that is not a
        // node, throws.
        if (HLKPILFnctSpecificMethod.methods.contains(methodName)) {

            switch (methodName) {
                // The argument must evaluate to a String, for example a string literal, and the
                // scope to a node model; otherwise the cast throws ClassCastException.
                case "getPropertyNumber": {
                    String propertyName = (String) interpret(methodCall.getArgument(0), source, context);
                    return HLKPILFnctSpecificMethod.getPropertyNumber((AbstractCollaborativeNodeModel) input, propertyName, context);
                }
                // This and the other Task-based methods ignore the scope and act on the running
                // source, which must be a Task.
                case "getConcernedResource": {
                    return HLKPILFnctSpecificMethod.getConcernedResource((Task) source, context);
                }
                case "getFunction": {
                    return HLKPILFnctSpecificMethod.getFunction((Task) source, context);
                }
                case "getAssignedTo": {
                    return HLKPILFnctSpecificMethod.getAssignedTo((Task) source, context);
                }
                case "getGeoloc": {
                    return HLKPILFnctSpecificMethod.getGeoloc(source, context);
                }
                // A scope that is not a geolocation item view, including a call with no scope,
                // gives an empty path rather than failing, so a following getDistance still
                // receives a GJaxbMultiLines.
                case "getPath": {
                    GJaxbMultiLines path = null;
                    if (input instanceof Geolocation.ItemView) {
                        path = HLKPILFnctSpecificMethod.getPath((Geolocation.ItemView) input, context);
                    } else {
                        path = new GJaxbMultiLines();
                    }
                    return path;
                }
                case "getDistance": {
                    // The unit argument must evaluate to a String, and the scope must be the path
                    // returned by an earlier getPath call.
                    String unit = (String) interpret(methodCall.getArgument(0), source, context);
                    return HLKPILFnctSpecificMethod.getDistance((GJaxbMultiLines) input, unit, context);
                }
                case "getConsumes": {
                    return HLKPILFnctSpecificMethod.getConsumes((Task) source, context);
                }
                case "getIndicator": {
                    String indicatorName = (String) interpret(methodCall.getArgument(0), source, context);
                    // Both the scope node model and the running task are passed on, together with
                    // the indicator name, which must be a String.
                    return HLKPILFnctSpecificMethod.getIndicator((AbstractCollaborativeNodeModel) input, indicatorName, (Task) source, context);
                }
                case "sum": {
                    // Both arguments are evaluated and cast before the call: the first must be a
                    // list of node models and the second a String id.
                    List<AbstractCollaborativeNodeModel<?>> nodes = (List<AbstractCollaborativeNodeModel<?>>) interpret(methodCall.getArgument(0), source, context);
                    String indicatorId = (String) interpret(methodCall.getArgument(1), source, context);
                    return HLKPILFnctSpecificIndicatorMethod.sum(nodes, indicatorId, (Task) source, context);
                }
                case "max":
                    // The argument count picks the variant: exactly two arguments aggregate an
                    // indicator over a node list, and any other count calls the context-only max.
                    if (methodCall.getArguments().size() == 2) {
                        List<AbstractCollaborativeNodeModel<?>> nodes = (List<AbstractCollaborativeNodeModel<?>>) interpret(methodCall.getArgument(0), source, context);
                        String indicatorId = (String) interpret(methodCall.getArgument(1), source, context);
                        return HLKPILFnctSpecificIndicatorMethod.max(nodes, indicatorId, (Task) source, context);
                    } else
                        return HLKPILFnctSpecificMethod.max(context);
                case "getAgeInYears":
                    // Uses the scope when it is a node model and falls back to the running source
                    // otherwise, so getAgeInYears() and this.getAgeInYears() give the same result.
                    AbstractCollaborativeNodeModel<?> node = input instanceof AbstractCollaborativeNodeModel<?> ? (AbstractCollaborativeNodeModel<?>) input : source;
                    return HLKPILFnctSpecificMethod.getAgeInYears(node, context);
                case "getSharersCount":
                    return HLKPILFnctSpecificMethod.getSharersCount((Task) source, context);
                case "getResources":
                    return HLKPILFnctSpecificMethod.getResources((Task) source, context);
                default:
                    throw new IllegalArgumentException("Unexpected value: " + methodName);
            }
        } else if (input != null && input instanceof GJaxbNode) {
            GJaxbNode nodeIn = (GJaxbNode) input;
            // The method name is read as a relation's local part name. Its type is placed between
            // backticks in a Cypher pattern whose undirected -[]- matches neighbours in either
            // direction.
            GJaxbRelation relation = EffectiveMetaModelPluginManager.getInstance().getRelationByLocalPartName(methodName);
            // The anchor node is found by its Neo4J id, built from the node id, the collaboration
            // and the knowledge space.
            String query = "match (o)-[r:`" + relation.getType() + "`]-(i { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(nodeIn.getId(), context.getCollaborationName(), context.getKnowledgeSpaceName()) + "'}) return distinct o;";

            // An argument restricts the neighbours to those whose property_name equals its trimmed
            // text.
            if (methodCall.getArguments().size() > 0) {
                String outputNodeName = (String) interpret(methodCall.getArgument(0), source, context);
                // escape the name so it cannot leave the quoted Cypher literal
                query = "match (o { property_name: '" + outputNodeName.trim().strip().replace("\\", "\\\\").replace("'", "\\'") + "' })-[r:`" + relation.getType() + "`]-(i { modelNodeId: '" + Neo4JId.createIdUsingCollaboration(nodeIn.getId(), context.getCollaborationName(), context.getKnowledgeSpaceName()) + "'}) return distinct o;";
            }

            GJaxbQuery queryReq = new GJaxbQuery();
            queryReq.setQuery(query);
            queryReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            queryReq.getSelectedKnowledgeSpace().setCollaborationName(context.getCollaborationName());
            queryReq.getSelectedKnowledgeSpace().setKnowledgeName(context.getKnowledgeSpaceName());

            GJaxbQueryResponse queryResp = core.query(queryReq);
            GJaxbNode node = null;
            // With no single result the call yields null; otherwise only the first node returned
            // is used, even when several neighbours match.
            if (queryResp.getSingle() != null)
                node = queryResp.getSingle().getGenericModel().getNode().getFirst();
            return node;
        } else
            throw new Exception("Method '" + methodName + "' not defined !!!");
    }

    private Object interpret(NameExpr name, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        String variableName = name.getNameAsString();
        // Variables live in the context's symbol table, which interpret() resets at the start of
        // each run. An undeclared name throws, while a declared variable without an initializer
        // yields null.
        KPILFnctVariable var = context.getSymbolTable().getVariable(variableName);
        if (var == null) {
            throw new Exception("Impossible to find varable with name: " + variableName);
        }
        return var.getValue();
    }

    /**
     * this and source both give the running model passed down from the top-level call.
     */
    private AbstractCollaborativeNodeModel interpret(ThisExpr thisExpr, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        return source;
    }

    private AbstractCollaborativeNodeModel interpret(SourceExpr sourceExpr, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        return source;
    }

    /**
     * target always yields null, so a field access on it gives null and a method call on it
     * follows the null-scope rule.
     */
    private AbstractCollaborativeNodeModel interpret(TargetExpr targetExpr, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        return null;
    }

    private AbstractCollaborativeNodeModel interpret(VariableDeclarationExpr varDeclExpr, AbstractCollaborativeNodeModel source, HLKPILFnctInterpretorContext context) throws Exception {
        LOG.trace("varDecl: {}", varDeclExpr);
        // Declarators are evaluated and added one by one, so in var a = 2, b = a; the second
        // initializer already sees a. The declared type is stored with the value but not checked
        // against it, and the whole expression yields null.
        for (int i = 0; i < varDeclExpr.getVariables().size(); i++) {
            VariableDeclarator varDecl = varDeclExpr.getVariables().get(i);
            String variableName = varDecl.getName().getIdentifier();
            Type type = varDecl.getType();
            Object value = null;
            if (varDecl.getInitializer().isPresent()) {
                value = interpret(varDecl.getInitializer().get(), source, context);
            }
            KPILFnctVariable var = new KPILFnctVariable(variableName, type, value);
            context.getSymbolTable().addVariable(var);
        }
        return null;
    }

}
