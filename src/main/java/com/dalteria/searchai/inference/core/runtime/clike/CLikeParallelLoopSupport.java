package com.dalteria.searchai.inference.core.runtime.clike;

import com.dalteria.searchai.inference.core.ir.lir.Block;
import com.dalteria.searchai.inference.core.ir.lir.LIRExprNode;
import com.dalteria.searchai.inference.core.ir.lir.StructuredFor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Shared parallel-loop emission for C-like source backends.
 */
public final class CLikeParallelLoopSupport {
    private static final String[] codeFragments;

    // Decodes the code fragments used when emitting the parallel nest.
    static {
        String[] decoded = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0003';
        int offset = -1;
        outer:
        while (true) {
            int key = 41;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                while (true) {
                    if (charCount <= pos) {
                        String value = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                codeFragments = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0003';
                                offset = -1;
                                break;
                        }
                        key = 43;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 71;
                            break;
                        case 1:
                            mask = 89;
                            break;
                        case 2:
                            mask = 114;
                            break;
                        case 3:
                            mask = 51;
                            break;
                        case 4:
                            mask = 5;
                            break;
                        case 5:
                            mask = 105;
                            break;
                        default:
                            mask = 85;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                    pos++;
                }
            }
        }
    }

    public interface Emitter {
        boolean isConstZero(LIRExprNode value);

        boolean isConstOne(LIRExprNode value);

        String emitIndexExpr(LIRExprNode node);

        String nextTempName();

        void addLine(String line);

        void indent();

        void outdent();

        void emitNode(LIRExprNode node);
    }

    public record LinearIdSpec(String indexType, String linearExpr, String oneLiteral) {
    }

    private CLikeParallelLoopSupport() {}

    public static Emitter emitter(
            Predicate<LIRExprNode> isConstZero,
            Predicate<LIRExprNode> isConstOne,
            Function<LIRExprNode, String> emitIndexExpr,
            Supplier<String> nextTempName,
            Consumer<String> addLine,
            Runnable indent,
            Runnable outdent,
            Consumer<LIRExprNode> emitNode
    ) {
        return new ParallelLoopEmitter(
                isConstZero,
                isConstOne,
                emitIndexExpr,
                nextTempName,
                addLine,
                indent,
                outdent,
                emitNode
        );
    }

    public static boolean emitParallelTopLevel(LIRExprNode body, Emitter emitter, LinearIdSpec idSpec) {
        StructuredFor topFor = asSingleLoop(body);
        if (topFor == null) {
            return false;
        }
        List<StructuredFor> parallelLoops = collectParallelLoops(topFor, emitter);
        if (parallelLoops == null) {
            return false;
        }
        StructuredFor innermost = parallelLoops.getLast();
        Block innermostBody = innermost.body();
        if (!CLikeSourceSupport.extractYield(innermostBody).values().isEmpty()) {
            return false;
        }
        emitParallelNest(parallelLoops, innermostBody, emitter, idSpec);
        return true;
    }

    private static StructuredFor asSingleLoop(LIRExprNode body) {
        if (body instanceof StructuredFor forLoop) {
            return forLoop;
        }
        if (!(body instanceof Block block)) {
            return null;
        }
        if (block.statements().size() != 1 || !(block.statements().getFirst() instanceof StructuredFor loop)) {
            return null;
        }
        return loop;
    }

    private static List<StructuredFor> collectParallelLoops(StructuredFor topFor, Emitter emitter) {
        List<StructuredFor> parallelLoops = new ArrayList<>();
        StructuredFor current = topFor;
        while (true) {
            // Any non-parallel loop in the nest rejects the whole nest.
            if (!isParallelLoop(current, emitter)) {
                return null;
            }
            parallelLoops.add(current);
            Block loopBody = current.body();
            if (loopBody.statements().size() != 1) {
                break;
            }
            if (!(loopBody.statements().getFirst() instanceof StructuredFor nested)) {
                break;
            }
            current = nested;
        }
        return parallelLoops;
    }

    private static boolean isParallelLoop(StructuredFor loop, Emitter emitter) {
        return loop.iterArgs().isEmpty()
                && emitter.isConstZero(loop.lowerBound())
                && emitter.isConstOne(loop.step());
    }

    private static void emitParallelNest(List<StructuredFor> parallelLoops, Block innermostBody, Emitter emitter, LinearIdSpec idSpec) {
        String linearName = emitter.nextTempName();
        emitter.addLine(idSpec.indexType() + " " + linearName + codeFragments[3] + idSpec.linearExpr() + "");

        String guardName = emitter.nextTempName();
        emitter.addLine(idSpec.indexType() + " " + guardName + codeFragments[0] + idSpec.oneLiteral() + "");

        List<String> upperBoundNames = new ArrayList<>(parallelLoops.size());
        for (StructuredFor loop : parallelLoops) {
            String upperBoundName = emitter.nextTempName();
            String upperBoundExpr = emitter.emitIndexExpr(loop.upperBound());
            emitter.addLine(idSpec.indexType() + " " + upperBoundName + codeFragments[5] + idSpec.indexType() + "" + upperBoundExpr + "");
            emitter.addLine(guardName + codeFragments[4] + upperBoundName + "");
            upperBoundNames.add(upperBoundName);
        }
        emitter.addLine(codeFragments[2] + linearName + codeFragments[7] + guardName + codeFragments[8]);
        emitter.indent();

        String remainingName = emitter.nextTempName();
        emitter.addLine(idSpec.indexType() + " " + remainingName + codeFragments[0] + linearName + "");
        for (int loopIdx = parallelLoops.size() - 1; loopIdx >= 0; loopIdx--) {
            StructuredFor loop = parallelLoops.get(loopIdx);
            String upperBoundName = upperBoundNames.get(loopIdx);
            emitter.addLine(idSpec.indexType() + " " + loop.indexName() + codeFragments[0] + remainingName + codeFragments[6] + upperBoundName + "");
            emitter.addLine(remainingName + codeFragments[0] + remainingName + codeFragments[1] + upperBoundName + "");
        }

        for (int stmtIdx = 0; stmtIdx < innermostBody.statements().size() - 1; stmtIdx++) {
            emitter.emitNode(innermostBody.statements().get(stmtIdx));
        }

        emitter.outdent();
        emitter.addLine("");
    }

    private static final class ParallelLoopEmitter implements Emitter {
        private final Predicate<LIRExprNode> isConstZero;
        private final Predicate<LIRExprNode> isConstOne;
        private final Function<LIRExprNode, String> emitIndexExpr;
        private final Supplier<String> nextTempName;
        private final Consumer<String> addLine;
        private final Runnable indent;
        private final Runnable outdent;
        private final Consumer<LIRExprNode> emitNode;

        private ParallelLoopEmitter(
                Predicate<LIRExprNode> isConstZero,
                Predicate<LIRExprNode> isConstOne,
                Function<LIRExprNode, String> emitIndexExpr,
                Supplier<String> nextTempName,
                Consumer<String> addLine,
                Runnable indent,
                Runnable outdent,
                Consumer<LIRExprNode> emitNode
        ) {
            this.isConstZero = isConstZero;
            this.isConstOne = isConstOne;
            this.emitIndexExpr = emitIndexExpr;
            this.nextTempName = nextTempName;
            this.addLine = addLine;
            this.indent = indent;
            this.outdent = outdent;
            this.emitNode = emitNode;
        }

        @Override
        public boolean isConstZero(LIRExprNode value) {
            return isConstZero.test(value);
        }

        @Override
        public boolean isConstOne(LIRExprNode value) {
            return isConstOne.test(value);
        }

        @Override
        public String emitIndexExpr(LIRExprNode node) {
            return emitIndexExpr.apply(node);
        }

        @Override
        public String nextTempName() {
            return nextTempName.get();
        }

        @Override
        public void addLine(String line) {
            addLine.accept(line);
        }

        @Override
        public void indent() {
            indent.run();
        }

        @Override
        public void outdent() {
            outdent.run();
        }

        @Override
        public void emitNode(LIRExprNode node) {
            emitNode.accept(node);
        }
    }
}
