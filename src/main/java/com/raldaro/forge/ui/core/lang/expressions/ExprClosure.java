/*
 * Builds a callable block when evaluated: it captures the current variable frame and returns a
 * typed Function that, on each invoke, makes a fresh frame linked to the captured one and
 * evaluates the body in it. The type expression is evaluated on each getValue, in the enclosing
 * frame.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypedObject;

import org.jetbrains.annotations.NotNull;

public class ExprClosure implements Expression
{
    private final Expression type;
    /**
     * Includes slot 0, so it must be at least 1 or writing the parent link fails.
     */
    private final int frameSize;
    private final Expression expression;

    public ExprClosure(@NotNull Expression type, int frameSize, @NotNull Expression expression)
    {
        this.type = type;
        this.frameSize = frameSize;
        this.expression = expression;
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Type actualType = (Type)type.getValue(vars);
        assert actualType != null : "The actual type shouldn't be null";
        // The vars array itself is stored, so later writes to the enclosing frame are visible to
        // the block.
        return new Block(actualType, frameSize, expression, vars);
    }

    private static class Block implements Function, TypedObject
    {
        private final Type type;
        private final int frameSize;
        private final Expression expression;
        /**
         * Stored in slot 0 of every new frame so the body can reach enclosing variables.
         */
        private final Object[] parentFrame;

        public Block(@NotNull Type type, int frameSize, @NotNull Expression expression,
            @NotNull Object[] parentFrame)
        {
            this.type = type;
            this.frameSize = frameSize;
            this.expression = expression;
            this.parentFrame = parentFrame;
        }

        @Override @NotNull
        public Type getType()
        {
            return type;
        }

        @Override
        public Object invoke(@NotNull Object... vars) throws InvocationException
        {
            // slot 0 links to the enclosing frame, the arguments follow
            Object[] frame = new Object[frameSize];
            frame[0] = parentFrame;
            // frameSize counts slot 0, so up to frameSize - 1 arguments are copied, e.g. frameSize 3
            // with (a, b) gives [parent, a, b]. Slots without an argument stay null.
            if(vars.length != 0)
            {
                System.arraycopy(vars, 0, frame, 1, Math.min(vars.length, frameSize - 1));
            }
            try
            {
                // Each invoke builds its own frame array, so repeated or nested calls do not share
                // arguments.
                return expression.getValue(frame);
            }
            catch (EvaluationException e)
            {
                // Evaluation failures cross the Function boundary as InvocationException, keeping
                // the original as cause.
                throw new InvocationException("Error evaluating expression", e);
            }
        }
    }
}
