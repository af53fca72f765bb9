package com.raldaro.wcf.core.module.association;

import org.jetbrains.annotations.NotNull;

/**
 * The Visitor pattern for the {@link com.raldaro.wcf.core.module.Association}
 * class.
 *
 * <p>To use, implement {@linkplain #visit(ActionAssociation) visit}
 * methods for each subclass of Association you wish to support, then
 * call the association's {@code accept(AssociationVisitor)} to have your
 * code invoked.</p>
 */
public interface AssociationVisitor {

   /**
    * Visit an ActionAssociation
    * @param obj The ActionAssociation to visit.
    */
   void visit(@NotNull ActionAssociation obj);

   /**
    * Visit an AlarmAssociation
    * @param obj The AlarmAssociation to visit.
    */
   void visit(@NotNull AlarmAssociation obj);

   /**
    * Visit an CategoryAssociation
    * @param obj The CategoryAssociation to visit.
    */
   void visit(@NotNull CategoryAssociation obj);

   /**
    * Visit an CustomizableAssociation
    * @param obj The CustomizableAssociation to visit.
    */
   void visit(@NotNull CustomizableAssociation obj);

   /**
    * Visit an DomainAssociation
    * @param obj The DomainAssociation to visit.
    */
   void visit(@NotNull DomainAssociation obj);

   /**
    * Visit an DomainActivityAssociation
    * @param obj The DomainActivityAssociation to visit.
    */
   void visit(@NotNull DomainActivityAssociation obj);

   /**
    * Visit an EdgeAssociation
    * @param obj The EdgeAssociation to visit.
    */
   void visit(@NotNull EdgeAssociation obj);

   /**
    * Visit an MessageAssociation
    * @param obj The MessageAssociation to visit.
    */
   void visit(@NotNull MessageAssociation obj);

   /**
    * Visit an NodeAssociation
    * @param obj The NodeAssociation to visit.
    */
   void visit(@NotNull NodeAssociation obj);

   /**
    * Visit an MapNodeAssociation
    * @param obj The MapNodeAssociation to visit.
    */
   void visit(@NotNull MapNodeAssociation obj);

   /**
    * Visit an QuestionAssociation
    * @param obj The QuestionAssociation to visit.
    */
   void visit(@NotNull QuestionAssociation obj);

   /**
    * Visit an MapElementAssociation
    * @param obj The MapElementAssociation to visit.
    */
   void visit(@NotNull MapElementAssociation obj);

   /**
    * Visit an SummaryAssociation
    * @param obj The SummaryAssociation to visit.
    */
   void visit(@NotNull SummaryAssociation obj);

   /**
    * Visit an TabAssociation
    * @param obj The TabAssociation to visit.
    */
   void visit(@NotNull TabAssociation obj);

   /**
    * Visit an DeckAssociation
    * @param obj The DeckAssociation to visit.
    */
   void visit(@NotNull DeckAssociation obj);

   /**
    * Visit an CardAssociation
    * @param obj The CardAssociation to visit.
    */
   void visit(@NotNull CardAssociation obj);
}
