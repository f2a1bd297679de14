/*
 * Validates the projects behind a cart's orders, turns the cart into XTCI calculation requests,
 * prices them through the XTCI service and maps the answers back into per-order part costs,
 * shipping-group costs and cart totals. Conversion starts with XTCIBuilderConverter, whose request
 * positions each carry their originating Order as a payload; every result is regrouped per order
 * through that payload. The service may pack positions differently from the request, so
 * repairCompressedXTCIAnswer reshapes both sides to line up before prices are paired by index and
 * article id. Static helpers derive the allowed payments and delivery types from the service's
 * ordering details, and shipping-address rules from the chosen payment and the project kinds in
 * the cart.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.CreditCard;
import de.brilaro.cewe.xtci.model.CreditCards;
import de.brilaro.cewe.xtci.model.OnlineTransferMethod;
import de.brilaro.cewe.xtci.model.OnlineTransferMethods;
import de.brilaro.cewe.xtci.model.OrderCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderCalculationShippingTime;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.OrderSource;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.AbstractCartManager;
import de.brilaro.shoppingcart.ArticlePaidFromCredit;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderparts;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CartScrubResult;
import de.brilaro.shoppingcart.Cost;
import de.brilaro.shoppingcart.CostAggregated;
import de.brilaro.shoppingcart.CostNetGross;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Order;
import de.brilaro.shoppingcart.OrderPart;
import de.brilaro.shoppingcart.OrderPartCalculation;
import de.brilaro.shoppingcart.OrderWithParts;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;
import de.brilaro.shoppingcart.ShippingGroupCosts;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;

@Deprecated
public class XTCICartManager extends AbstractCartManager
{
   /**
    * Project model kind compared against each order's project; a cart holding such a project loses
    * the bill and cash-on-delivery payments and the separate shipping address.
    */
   private static final String XTCI_POSTCARD_MANAGER_ID = "cwpostcard";

   /**
    * Source of the projects named by each order's content id; projects are loaded again on every
    * scrub, payment check and shipping-address check.
    */
   private CWWorkspace        mProjectWorkspace;
   private CWResources        mCWResources;
   /**
    * Remote order service; calculations, ordering details, user data and client data all come from
    * it.
    */
   private XTCIService        mXTCIService;

   /**
    * When false, scrubForCalculation only checks that every article id exists in the local
    * resources; when true it runs the full service calculation instead.
    */
   private boolean            mPerfectScrubForCalculation = false;

   /**
    * All collaborators are stored as given; none is checked for null here.
    */
   public XTCICartManager(Cart cart, CWWorkspace projectWorkspace, CWResources cwResources,
         XTCIService xtciWrapper)
   {
      super(cart);
      mProjectWorkspace = projectWorkspace;
      mCWResources = cwResources;
      mXTCIService = xtciWrapper;
   }

   /**
    * Takes effect on the next scrubForCalculation call.
    */
   public void setPerfectScrubForCalculation(boolean value)
   {
      mPerfectScrubForCalculation = value;
   }

   /**
    * Checks one order on its own and returns null when it can be calculated. Otherwise it returns
    * a CartScrubResult: ProjectRemoved when the workspace reports ResourceNotFound, ProjectDamaged
    * for any IOException while loading or for an empty model, and ArticleMissing for any exception
    * during the article check.
    */
   @Override
   protected CartScrubResult scrubForCalculation(Order order)
   {
      // A new Cart built from the current one is cut down to this single order, so the calculation
      // or part expansion below sees no other orders but keeps the cart properties.
      Cart cart = new Cart(getCart());
      cart.getOrders().clear();
      cart.getOrders().add(order);

      CEWECartProperties cewecartProps = new CEWECartProperties(cart.getProperties());

      // Stays null if loading fails before the display name is read, so a ProjectDamaged result
      // can carry a null name.
      String projectName = null;
      try
      {
         Result<? extends CWProject, DSErr> result = mProjectWorkspace.load(order.getContentId());
         // Only a missing resource counts as removed; every other load result goes on to
         // UtilCheck.unwrap.
         if (result.hasErr() && result.getErr().getType() == DSErr.DSErrType.ResourceNotFound)
         {
            LoggerFactory.getLogger(getClass())
                  .warn("the project is missing " + order);

            // The name array holds a single null because no project name is known in this case.
            return new CartScrubResult(order,
                  CartScrubResult.CartProjectState.ProjectRemoved,
                  new String[] {null});
         } else
         {
            CWProject project = UtilCheck.unwrap(result);
            projectName = project.getDisplayName();

            // A project that loads without a model is reported as damaged through the IOException
            // branch below.
            if (!project.getModel().isPresent())
               throw new IOException("nothing loaded");
         }
      } catch (IOException e)
      {
         LoggerFactory.getLogger(getClass())
               .warn("not able to scrubForCalculation "
                     + order, e);

         return new CartScrubResult(order,
               CartScrubResult.CartProjectState.ProjectDamaged,
               projectName);
      }
      // also ensure that all ids are valid
      try
      {
         // Any exception from either branch, including a calculation service failure, is reported
         // as ArticleMissing.
         if (mPerfectScrubForCalculation)
         {
            // continue as normal and check the calculation service
            createCartWithCalculation(cart);
         } else
         {
            // do service independent faster scrub, testing all articles
            CartOrderparts parts = createCartWithParts(cart);
            // Visits every part of every order, sub-parts included, because createCartWithParts
            // flattens them into one list per order.
            for (OrderWithParts orderWithParts : parts.getOrders())
            {
               for (OrderPart orderPart : orderWithParts.getParts())
               {
                  // check if the part is available in the current resources
                  int articleId = Integer.parseInt(orderPart.getContentId());
                  // A part passes if its id is known either as an article or as an addon; a
                  // non-numeric content id makes parseInt throw, which also ends as
                  // ArticleMissing.
                  if (!mCWResources.getArticleProvider().hasArticle(articleId)
                        && !mCWResources.getArticleProvider().hasAddon(articleId))
                     throw new RuntimeException("the project " + order.getContentId()
                           + " refers to the missing article or addon " + articleId);
               }
            }
         }
         // Null tells the caller the order passed every check.
         return null;
      } catch (Exception e)
      {
         LoggerFactory.getLogger(getClass())
               .warn("not able to scrubForCalculation "
                     + order, e);

         return new CartScrubResult(order,
               CartScrubResult.CartProjectState.ArticleMissing,
               projectName);
      }

   }

   /**
    * Loads the project, lets it repair what check reports and treats any issue left afterwards as
    * a validation failure. ProjectManagerValidationException is itself an Exception, so the catch
    * below wraps it as well. Callers therefore receive a ValidationException whose cause holds the
    * remaining issues, and load failures arrive the same way.
    */
   @Override
   protected void scrub(Order order) throws ValidationException
   {
      try
      {
         CWProject before = UtilCheck.unwrap(mProjectWorkspace.load(order.getContentId()));

         // check is given null for both arguments; repair returns the issues it could not resolve.
         List<Issue> issues = before.repair(before.check(null, null));
         if (issues.size() > 0)
         {
            // if there still are issues, the repair did not work, therefore the
            // issues is not empty and the validation is failed
            throw new ProjectManagerValidationException(order, issues);
         } else
         {
            // the repair did work, therefore the project is handled as valid
            return;
         }
      } catch (Exception e)
      {
         throw new ValidationException("not able to scrub", e, order);
      }
   }

   /**
    * Expands the cart into plain parts without pricing anything. Every request position becomes
    * one OrderPart for its main article plus one per sub-part, each with a fresh id from
    * getNextId, grouped by the Order carried as the position's payload. Any failure, conversion
    * errors included, is rethrown as ConversionException.
    */
   @Override
   protected CartOrderparts createCartWithParts(Cart cart) throws ConversionException
   {

      XTCIBuilderConverter converter = new XTCIBuilderConverter(mProjectWorkspace, mCWResources);
      try
      {
         List<OrderCalculationRequest> xtciRequests = converter.createOrdercalculations(cart);

         // The resulting order list follows HashMap iteration order, not the order of the orders
         // in the cart.
         Map<Order, List<OrderPart>> partsPerOrder = new HashMap<>();
         for (OrderCalculationRequest xtciRequest : xtciRequests)
         {
            for (OrderPosition position : xtciRequest.getOrderPositions())
            {
               // Positions from different requests can belong to the same order, so the list is
               // created the first time an order appears and appended to afterwards.
               List<OrderPart> orderParts = partsPerOrder
                     .get((Order) position.getWdyOrderPayload());
               if (orderParts == null)
               {
                  orderParts = new ArrayList<>();
                  partsPerOrder.put((Order) position.getWdyOrderPayload(), orderParts);
               }
               orderParts.add(new OrderPart(getNextId(), position.getArtId().toString(),
                     position.getQuantity()));
               // Positions without sub-parts may hold null at either level, and both levels are
               // tested.
               if (position.getParts() != null && position.getParts().getParts() != null)
               {
                  for (OrderPositionPart part : position.getParts().getParts())
                  {
                     orderParts.add(new OrderPart(getNextId(), part.getArtId().toString(),
                           part.getQuantity()));
                  }
               }

            }
         }
         List<OrderWithParts> list = new ArrayList<>();
         for (Map.Entry<Order, List<OrderPart>> e : partsPerOrder.entrySet())
         {
            list.add(new OrderWithParts(e.getKey(), e.getValue()));
         }
         return new CartOrderparts(list, cart.getProperties(), cart);
      } catch (Exception e)
      {
         throw new ConversionException(e);
      }
   }

   /**
    * Starts from the delivery type of every order source whose input source equals the cart's. It
    * then drops each type for which some calculated part has no base price with that input source
    * and delivery type. Several matching sources with the same type give duplicate entries. Parts
    * whose lookup throws EntityNotFoundException are ignored, while an article the provider
    * returns as null raises a RuntimeException.
    */
   public List<DeliveryType> getAllowedDeliveryTypes(CartOrderpartsCalculations calculations)
         throws XTCIException, XTCIServiceException
   {
      List<DeliveryType> deliveryTypes = new ArrayList<>();
      OrderingDetailsResponse respOrdDet = mXTCIService.getOrderingDetails();

      CEWECartProperties props = new CEWECartProperties(getCart().getProperties());
      int inputSource = props.getInputSource().getId();

      // fill deliverytypes from orderingDetails
      OrderSource src;
      List<OrderSource> sources = respOrdDet.getContent().getOrderSources().getOrderSources();
      // Sources are matched on input source alone here; their delivery type is the value
      // collected.
      for (int i = 0, size = sources.size(); i < size; i++)
      {
         src = sources.get(i);
         if (src.getInputSource() == inputSource)
         {
            deliveryTypes.add(DeliveryType.fromId(src.getDeliveryType()));
         }
      }

      // if a selected deliveryType can't be combined with one of the
      // selected inputSource/article combinations, remove it.
      nextDeliveryType:
      for (Iterator<DeliveryType> it = deliveryTypes.iterator(); it.hasNext();)
      {
         // The labeled continue below stops testing a type at its first part that cannot be
         // ordered; the type is removed through the iterator, which avoids a
         // ConcurrentModificationException from the list.
         DeliveryType deliveryType = it.next();
         for (OrderWithPartsCalculation order : calculations.getOrders())
         {
            for (OrderPartCalculation part : order.getParts())
            {
               int partContentId = Integer.parseInt(part.getContentId());
               boolean possibleWithDeliveryType = false;
               try
               {
                  // checkIfExists is true, so a part whose article comes back null throws instead
                  // of just ruling out the type.
                  possibleWithDeliveryType = articleCanBeOrdered(partContentId, inputSource,
                        deliveryType.getId(), true);
               } catch (EntityNotFoundException e)
               {
                  // An article id the provider does not know is skipped and has no effect on the
                  // decision for this type.
                  continue;
               }
               if (!possibleWithDeliveryType)
               {
                  it.remove();
                  continue nextDeliveryType;
               }
            }
         }
      }

      return deliveryTypes;
   }


   /**
    * Returns true if any base price of the article matches both the input source and the delivery
    * type. For example, prices for the pairs (1,2) and (3,4) with input source 3 and delivery type
    * 4 give true. With checkIfExists false, a null article simply yields false.
    */
   private boolean articleCanBeOrdered(int articleId, int inputSource, int deliveryType,
         boolean checkIfExists) throws EntityNotFoundException
   {
      // An unknown id may throw EntityNotFoundException, which getAllowedDeliveryTypes treats as a
      // part to skip.
      Article article = mCWResources.getArticleProvider().getArticleById(articleId);
      if (checkIfExists && article == null)
         throw new RuntimeException(
               "article is unkown, you repaired the cart? " + articleId);

      Price price;
      if (article == null)
         return false;
      List<Price> prices = article.getBasePrices().getPrices();
      for (int i = 0, size = prices.size(); i < size; i++)
      {
         price = prices.get(i);
         if (price.getInputSource() == inputSource &&
               price.getDeliveryType() == deliveryType)
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Instance form of the static overload, using this manager's service, cart and workspace.
    */
   public List<Payment> getAllowedPayments() throws XTCIException, XTCIServiceException
   {
      return getAllowedPayments(mXTCIService, getCart(), mProjectWorkspace);
   }


   /**
    * Builds the payment choices for the cart's input source and delivery type from the service's
    * ordering details. The order source for that pair may limit pay methods by id, and a missing
    * or empty limit admits all of them. Point-of-sale delivery can keep pay method 0, mail order
    * always drops it, and any other delivery type is rejected. Each admitted pay method expands
    * into zero or more Payment entries through createPaymentsForPaymethod, in the service's list
    * order.
    */
   public static List<Payment> getAllowedPayments(XTCIService xtciService, Cart cart, CWWorkspace projectWorkspace)
         throws XTCIException, XTCIServiceException
   {
      OrderingDetailsResponse respOrdDet = xtciService.getOrderingDetails();
      CEWECartProperties props = new CEWECartProperties(cart.getProperties());

      // Fetched once and passed down; the debit and bill rules depend on whether it is null and on
      // its defaulting flag.
      UserResponse user = xtciService.getUser();

      DeliveryType deliveryType = props.getDeliveryType();
      List<PayMethod> xtciPayMethodList = respOrdDet
            .getContent()
            .getPayMethods()
            .getPaymethods();


      // Both properties are required, because the order source is looked up by the pair of their
      // ids.
      if (props.getInputSource() == null)
         throw new IllegalArgumentException("the cw cart property 'inputSource' must not be null");
      if (props.getDeliveryType() == null)
         throw new IllegalArgumentException("the cw cart property 'deliveryType' must not be null");

      OrderSource orderSource = respOrdDet.getContent().getOrderSources().get(
            props.getInputSource().getId(),  props.getDeliveryType().getId());

      int[] permittedPayMethods;
      if (xtciPayMethodList == null)
         throw new IllegalStateException(
               "could not get paymethods from my orderingdetails, this is a fatal error");

      final int size = xtciPayMethodList.size();
      List<Payment> cewePayments = new ArrayList<>();

      // Point of sale: with no permitted list, pay method 0 alone is offered if present; otherwise
      // the permitted list or, if it is empty, every pay method applies.
      if (deliveryType == DeliveryType.POINT_OF_SALES)
      {
         // select the pos paymethod if no paymethods are permitted, otherwise
         // the permitted or all possible paymethods
         if (orderSource == null || orderSource.getPermittedPayMethods() == null
               || orderSource.getPermittedPayMethods().size() == 0)
         {
            // Returns as soon as the first pay method with id 0 is found. If none has id 0,
            // control falls through, and because the permitted list is then empty, the loop below
            // adds every pay method.
            for (PayMethod payMethod : xtciPayMethodList)
            {
               if (payMethod.getId() == 0 /* pos */)
               {
                  cewePayments.addAll(createPaymentsForPaymethod(payMethod, respOrdDet, user, cart, projectWorkspace));
                  // and fetch the paymethod-POS out of the possible paymethods
                  return cewePayments;
               }
            }
         }
         // A missing order source and a null array both end as an empty array, which the loop
         // reads as no restriction.
         if (orderSource != null)
         {
            permittedPayMethods = orderSource.getPermittedPayMethodsAsArray();
         } else
         {
            permittedPayMethods = null;
         }

         if (permittedPayMethods == null)
         {
            permittedPayMethods = new int[] {};
         }

         for (int i = 0; i < size; i++)
         {
            PayMethod payMethod = xtciPayMethodList.get(i);

            // For example, permitted ids {1, 14} keep only pay methods 1 and 14, while an empty
            // array keeps all of them.
            if (permittedPayMethods.length != 0)
            {
               if (Arrays.<Integer> contains(permittedPayMethods,
                     payMethod.getId()))
               {
                  cewePayments.addAll(createPaymentsForPaymethod(payMethod, respOrdDet, user, cart, projectWorkspace));
               }
            } else
            {
               cewePayments.addAll(createPaymentsForPaymethod(payMethod, respOrdDet, user, cart, projectWorkspace));
            }
         }
      } else if (deliveryType == DeliveryType.MAIL_ORDER)
      {
         // Mail order uses the same permitted-list rule as point of sale, but without the shortcut
         // to pay method 0.
         if (orderSource != null)
         {
            permittedPayMethods = orderSource.getPermittedPayMethodsAsArray();
         } else
         {
            permittedPayMethods = null;
         }

         if (permittedPayMethods == null)
         {
            permittedPayMethods = new int[] {};
         }

         for (int i = 0; i < size; i++)
         {
            PayMethod payMethod = xtciPayMethodList.get(i);

            // Point-of-sale payment is excluded for mail order even when the order source permits
            // it.
            if (payMethod.getId() == 0 /* pos */)
               continue; // skip pos

            if (permittedPayMethods.length != 0)
            {
               if (Arrays.<Integer> contains(permittedPayMethods,
                     payMethod.getId()))
               {
                  cewePayments.addAll(createPaymentsForPaymethod(payMethod, respOrdDet, user, cart, projectWorkspace));
               }
            } else
            {
               cewePayments.addAll(createPaymentsForPaymethod(payMethod, respOrdDet, user, cart, projectWorkspace));
            }
         }
      } else
      {
         // Any delivery type other than point of sale and mail order ends here; null was already
         // rejected above.
         throw new IllegalArgumentException(
               "the given deliveryType is not supported (only mailorder and pos is allowed): "
                     + deliveryType);
      }

      return cewePayments;
   }


   /**
    * Maps one pay method id to its Payment entries. Credit cards and online transfers expand into
    * one entry per sub-method listed in the ordering details. The other supported ids yield a
    * single entry, or none, depending on user and cart rules, and unknown ids yield an empty list.
    */
   private static List<Payment> createPaymentsForPaymethod(PayMethod paymethod,
         OrderingDetailsResponse orderingDetailsResponse, UserResponse user, Cart cart, CWWorkspace projectWorkspace)
   {

      switch (paymethod.getId())
      {
      case 0: // pos
      {
         return Arrays.asList(new Payment(PaymentMethod.PAYMENT_AT_STORE, null, null));
      }
      case 1: // credit cards
      {
         // If either level of the credit card list is missing, this method yields no payment.
         CreditCards creditCards = orderingDetailsResponse.getContent().getCreditCards();
         if (creditCards == null)
         {
            break;
         }
         List<CreditCard> xtciCreditCardList = creditCards.getCreditCards();

         if (xtciCreditCardList == null)
         {
            break;
         }
         int size = xtciCreditCardList.size();

         List<Payment> creditCardsList = new ArrayList<>();

         // One Payment per listed card, each carrying PaymentMethod.CREDIT_CARD and the card type
         // mapped by id.
         for (int i = 0; i < size; i++)
         {
            CreditCard xtciCreditCard = xtciCreditCardList.get(i);

            de.brilaro.cewe.xtci.enums.CreditCard creditCard =
                  createCreditCard(xtciCreditCard);

            creditCardsList.add(new Payment(PaymentMethod.CREDIT_CARD, creditCard, null));

         }
         return creditCardsList;
      }
      case 2: // lastschrift
      {
         // If the method is blockable and a user is known, debit is offered only when the user's
         // defaulting flag is false; in every other case debit is offered.
         if (paymethod.getBlockable() && user != null)
         {
            if (user.getContent().getDefaultingUser().isValue())
            {
               // do nothing until !defaultingUser
            } else
            {
               return Arrays.asList(new Payment(PaymentMethod.DEBIT_NOTE, null, null));
            }

         } else
         {
            return Arrays.asList(new Payment(PaymentMethod.DEBIT_NOTE, null, null));
         }

         // Reached only for a defaulting user on a blockable method, which gives no debit payment.
         break;
      }
      case 3: // rechnung
      {
         // Without a user, bill is always offered; with a user, it needs a non-defaulting user and
         // no postcard-kind project in the cart.
         if (user != null)
         {
            if (!user.getContent().getDefaultingUser().isValue()
                  && !cartContainsArticleWhichForbidsPaymethodBill(cart, projectWorkspace)
                  /* different rules for postcards */)
            {
               return Arrays.asList(new Payment(PaymentMethod.BILL, null, null));
            } else
            {
               // no bill for defaulting users or carts with postcards
            }
         } else
         {
            return Arrays.asList(new Payment(PaymentMethod.BILL, null, null));
         }
         break;
      }
      case 8: // nachnahme
      {
         // in diesem fall gibt es jetzt den positiven condition check
         // wenn es eine postcard ist

         int size = cart.getOrders().size();

         boolean forbidden = false;
         for (int i = 0; i < size; i++)
         {
            Order order = cart.getOrders().get(i);

            try
            {
               CWProject project = UtilCheck.unwrap(projectWorkspace.load(order.getContentId()));

               if (project.getProjectModelKind().equals(XTCI_POSTCARD_MANAGER_ID))
               {
                  forbidden = true;
                  // One postcard project is enough, so the scan stops here.
                  break;
               }
            } catch (IOException e)
            {
               LoggerFactory.getLogger(XTCICartManager.class)
                     .warn("failed to check " + order.getContentId() + ": ", e);
            }
         }
         if (!forbidden)
         {
            return Arrays.asList(new Payment(PaymentMethod.CASH_ON_DELIVERY, null, null));
         }

         break;
      }
      case 9:
      { // online ueberweisung
         // As with credit cards, a missing list at either level yields no payment.
         OnlineTransferMethods onlineTransferMethods = orderingDetailsResponse.getContent()
               .getOnlineTransferMethods();
         if (onlineTransferMethods == null)
         {
            break;
         }
         List<OnlineTransferMethod> xtciOnlineTransferMethodList = onlineTransferMethods.getOnlineTransferMethods();

         if (xtciOnlineTransferMethodList == null)
         {
            break;
         }

         int size = xtciOnlineTransferMethodList.size();

         List<Payment> onlineTransferPayMethodList = new ArrayList<>();

         for (int i = 0; i < size; i++)
         {
            OnlineTransferMethod xtciOnlineTransferMethod =
                  xtciOnlineTransferMethodList.get(i);

            de.brilaro.cewe.xtci.enums.OnlineTransferMethod onlineTransferMethod =
                  createOnlineTransferMethod(xtciOnlineTransferMethod);

            // Online transfers carry no card; the transfer method is mapped by id.
            onlineTransferPayMethodList.add(new Payment(PaymentMethod.ONLINE_TRANSFER,
                  null, onlineTransferMethod));
         }
         return onlineTransferPayMethodList;
      }
      // The remaining known ids each map to exactly one Payment with no card and no transfer
      // detail.
      case 14:
      {
         return Arrays.asList(new Payment(PaymentMethod.PAYPAL, null, null));
      }
      case 16:
      {
         return Arrays.asList(new Payment(PaymentMethod.PAYU, null, null));
      }
      case 17:
      {
         return Arrays.asList(new Payment(PaymentMethod.TRUSTLY, null, null));
      }
      case 18:
      {
         return Arrays.asList(new Payment(PaymentMethod.SOFORTUEBERWEISUNG, null, null));
      }
      case 19:
      {
         return Arrays.asList(new Payment(PaymentMethod.BRAZILIANCHECKCARD, null, null));
      }
      case 24: // payDirekt
      {
         return Arrays.asList(new Payment(PaymentMethod.PAYDIREKT, null, null));
      }
      default:
         // unsupported payment method
         break;
      }

      // Reached by unknown ids and by every case that breaks out, so callers get an empty list
      // rather than null.
      return new ArrayList<Payment>(0);
   }


   /**
    * True if any order's project has the postcard model kind. A project whose load throws
    * IOException is logged and skipped. The same test also governs the shipping-address rule.
    */
   private static boolean cartContainsArticleWhichForbidsPaymethodBill(Cart cart, CWWorkspace projectWorkspace)
   {
      for (int i = 0; i < cart.getOrders().size(); i++)
      {
         Order order = cart.getOrders().get(i);

         try
         {
            CWProject project = UtilCheck.unwrap(projectWorkspace.load(order.getContentId()));

            if (project.getProjectModelKind().equals(XTCI_POSTCARD_MANAGER_ID))
            {
               return true;
            }
         } catch (IOException e)
         {
            LoggerFactory.getLogger(XTCICartManager.class)
                  .warn("failed to check " + order.getContentId() + ": ", e);
         }
      }
      return false;
   }


   /**
    * Maps the service's card entry to the enum by its id.
    */
   private static de.brilaro.cewe.xtci.enums.CreditCard createCreditCard(CreditCard xtciCreditCard)
   {
      return de.brilaro.cewe.xtci.enums.CreditCard.fromId(xtciCreditCard.getId());
   }

   private static de.brilaro.cewe.xtci.enums.OnlineTransferMethod createOnlineTransferMethod(
         OnlineTransferMethod xtciOnlineTransferMethod)
   {
      de.brilaro.cewe.xtci.enums.OnlineTransferMethod onlineTransferMethod =
            de.brilaro.cewe.xtci.enums.OnlineTransferMethod.fromId(xtciOnlineTransferMethod.getId());
      return onlineTransferMethod;
   }

   private void repairPackedXTCIAnswer(OrderCalculationRequest xtciRequest,
         OrderCalculationResponse xtciResponse)
   {
      // the prices of the response are converted to cent
      for (OrderPosition orderPosition : xtciResponse.getContent().getOrderpositions())
      {
         orderPosition.setPrice(orderPosition.getPrice() * 100);
      }

      // first check if everything is sane:
      // if xtci returns exactly the same number of orderpositions and
      // they match articleId and quantity, don't mess with anything...
      if (xtciRequest.getOrderPositions().size() == xtciResponse.getContent().getOrderpositions().size())
      {
         boolean allPositionsMatch = true;
         for (int i = 0; i < xtciRequest.getOrderPositions().size(); i++)
         {
            OrderPosition requestPosition = xtciRequest.getOrderPositions().get(i);
            OrderPosition responsePosition = xtciResponse.getContent().getOrderpositions().get(i);

            if (!requestPosition.getArtId().equals(responsePosition.getArtId())
                  || !requestPosition.getQuantity().equals(responsePosition.getQuantity()))
            {
               allPositionsMatch = false;
            }
         }
         if (allPositionsMatch)
            return;
      }

      // create index with all possible counted articles
      Set<Integer> articleIds = new TreeSet<>();
      for (OrderPosition orderPosition : xtciRequest.getOrderPositions())
      {
         articleIds.add(orderPosition.getArtId());
      }
   }

   /**
    * Reshapes a calculation response whose positions are packed differently from the declaration,
    * so that both lists end with equal length and matching article, quantity and position number
    * at every index. Response positions are pooled by article, price and discount. Each
    * declaration position then draws from the pools of its article and is split into extra
    * declaration positions when one pool cannot cover it. Both objects change in place, and
    * leftover quantity, missing quantity or a final mismatch throws.
    */
   @Deprecated
   public static void repairCompressedXTCIAnswer(OrderDeclarationRequest declarationRequest, OrderCalculationResponse calculationResponse) {

      // Nothing is changed when the lists already agree index by index.
      if (checkIfPositionsAreCorrect(declarationRequest, calculationResponse)) {
         // everything is fine, no repair needed
         return;
      }

      LoggerFactory.getLogger(XTCICartManager.class).warn("xtci did some weired stuff, try to repair...");

      // build articles index and quota of packed articles for repair
      Map<String, RepairedOrderData> quotaMap = new HashMap<>();
      for (OrderPosition calculationPosition : calculationResponse.getContent().getOrderpositions()) {
         RepairedOrderData data = new RepairedOrderData();
         data.articleId = calculationPosition.getArtId();
         data.price = calculationPosition.getPrice();
         data.discountType = calculationPosition.getDiscountType();
         data.discountLevel = calculationPosition.getDiscountLevel();
         String key = data.toString();

         RepairedOrderData quota = quotaMap.get(key);
         if (quota == null) {
            data.quantity = calculationPosition.getQuantity();
            quotaMap.put(key, data);
         } else {
            quota.quantity += calculationPosition.getQuantity();
         }

      }

      // compile repaired calculation positions and eventually extra positions in the declaration position list
      List<OrderPosition> extraDeclarationPositions = new ArrayList<>();
      List<OrderPosition> repairedCalculationPositions = new ArrayList<>();

      // Declaration positions are handled in list order; extra positions created here are appended
      // only after the loop, so they are never visited again.
      for (int i = 0; i < declarationRequest.getOrderPositions().size(); i++) {
         OrderPosition declarationPosition = declarationRequest.getOrderPositions().get(i);
         int requiredQuantity = declarationPosition.getQuantity();

         // Pools are scanned in HashMap order, so when an article has several pools, which pool
         // covers which declaration position does not follow the response order.
         for (RepairedOrderData data : quotaMap.values()) {
            if (data.articleId != declarationPosition.getArtId() || data.quantity <= 0) {
               continue;
            }

            int availableQuantitySinglePacked = data.quantity;

            // A quantity larger than this pool, or not positive, goes through the split loop,
            // which may draw from several pools of the same article.
            if (requiredQuantity <= 0 || requiredQuantity > availableQuantitySinglePacked) {
               // we need to split
               OrderPosition splitPosition = declarationPosition;
               // For example, with a declaration of (article 5, qty 4), pools of 3 and 1, and the
               // pool of 3 met first: the first pass takes 3, shrinks the declaration to 3 and
               // adds a copy with quantity 1. The second pass takes the remaining 1 from the other
               // pool, and because that covers the rest, no further copy is made. A required
               // quantity of 0 skips the loop.
               while (requiredQuantity > 0) {
                  boolean assigned = false;
                  for (RepairedOrderData splitData : quotaMap.values()) {
                     if (splitData.articleId == declarationPosition.getArtId() && splitData.quantity > 0) {

                        // assign a package to this position

                        int requiredValue = Math.min(splitData.quantity, requiredQuantity);

                        OrderPosition repairedPosition = new OrderPosition();
                        repairedPosition.setQuantity(requiredValue);
                        repairedPosition.setPos(declarationPosition.getPos()); // maybe not the correct position value, will be corrected later.
                        repairedPosition.setArtId(splitData.articleId);
                        repairedPosition.setPrice(splitData.price);
                        repairedPosition.setDiscountType(splitData.discountType);
                        repairedPosition.setDiscountLevel(splitData.discountLevel);
                        repairedCalculationPositions.add(repairedPosition);

                        // splitPosition always names the declaration position that still holds the
                        // uncovered rest: first the original, then the latest copy.
                        if (requiredValue < requiredQuantity) {
                           // the declaration position needs to be split up and the current declarationposition
                           // becomes only a part of the full needed quantity
                           splitPosition.setQuantity(requiredValue);
                           // The extra position is copied from the original and then given the
                           // uncovered rest as its quantity.
                           OrderPosition extraDeclarationPosition = declarationPosition.copy();
                           extraDeclarationPosition.setQuantity(requiredQuantity-requiredValue);
                           extraDeclarationPositions.add(extraDeclarationPosition);
                           splitPosition = extraDeclarationPosition;
                        }

                        requiredQuantity -= repairedPosition.getQuantity();
                        splitData.quantity -= repairedPosition.getQuantity();

                        assigned = true;
                        break;
                     }
                  }
                  // Throws when the article's pools run dry before the declared quantity is met.
                  if (!assigned) {
                     throw new RuntimeException("Not enough quota for article: " + declarationPosition.getArtId() + "!");
                  }
               }
               // Moves on to the next pool; with the required quantity now 0, any further pool of
               // this article passes through the split branch without effect.
               continue;
            }

            // we can assign the whole quantity to one package
            OrderPosition repairedPosition = new OrderPosition();
            repairedPosition.setQuantity(requiredQuantity);
            repairedPosition.setPos(declarationPosition.getPos()); // same as before - corrected later on
            repairedPosition.setArtId(data.articleId);
            repairedPosition.setPrice(data.price);
            repairedPosition.setDiscountType(data.discountType);
            repairedPosition.setDiscountLevel(data.discountLevel);
            repairedCalculationPositions.add(repairedPosition);
            data.quantity -= requiredQuantity;
            break;
         }
      }

      // check if everything assigned
      for (RepairedOrderData data : quotaMap.values()) {
         if (data.quantity > 0) {
            throw new RuntimeException("Not all quota has been assigned for article: + " + data.articleId + "!");
         }
      }

      LoggerFactory.getLogger(XTCICartManager.class).warn("Repair successful!");

      // The response positions are replaced by the repaired list, which follows declaration order
      // with one entry per declaration part.
      calculationResponse.getContent().setOrderpositions(repairedCalculationPositions);
      declarationRequest.getOrderPositions().addAll(extraDeclarationPositions);

      // sort both lists by positions
      Collections.sort(calculationResponse.getContent().getOrderpositions(), (o1, o2) -> {
         if (o1.getPos() < o2.getPos()) {
            return -1;
         } else if (o1.getPos() > o2.getPos()) {
            return 1;
         }
         return 0;
      });

      Collections.sort(declarationRequest.getOrderPositions(), (o1, o2) -> {
         if (o1.getPos() < o2.getPos()) {
            return -1;
         } else if (o1.getPos() > o2.getPos()) {
            return 1;
         }
         return 0;
      });

      // Renumbering runs after sorting so that numbers duplicated by splits become distinct in
      // both lists; for example, 1, 1, 2 turns into 1, 2, 3.
      numberOrderPosCorrectly(declarationRequest, calculationResponse);

      // A length mismatch, or any differing article, quantity or number, is logged through
      // printPositionData and thrown; both objects are already modified at that point.
      if (calculationResponse.getContent().getOrderpositions().size() != declarationRequest.getOrderPositions().size()) {

         printPositionData(declarationRequest, calculationResponse);
         throw new IllegalStateException("" +
                 "declaration orderpositions-size does not match the one from calc-res: " +
                 calculationResponse.getContent().getOrderpositions().size() + " vs " + declarationRequest.getOrderPositions().size());
      } else {
         if (!checkIfPositionsAreCorrect(declarationRequest, calculationResponse)) {
            printPositionData(declarationRequest, calculationResponse);
            throw new IllegalStateException("Positions are not matching!");
         }
      }
   }

   /**
    * makes the order position numbers strictly ascending by raising each number that is not
    * greater than its predecessor
    */
   private static void numberOrderPosCorrectly(OrderDeclarationRequest declarationRequest, OrderCalculationResponse calculationResponse) {
      // -1 marks that no predecessor has been seen yet. Each list is renumbered on its own with
      // the same rule, so equal inputs give equal numbers.
      int lastNumber = -1;
      for (OrderPosition calculationPosition : calculationResponse.getContent().getOrderpositions()) {
         if (lastNumber == -1) {
            lastNumber = calculationPosition.getPos();
         } else {
            // Raises the number one step at a time until it exceeds the previous one; for example,
            // a previous number of 4 turns a 2 into 5.
            while (calculationPosition.getPos() <= lastNumber) {
               calculationPosition.setPos(calculationPosition.getPos() + 1);
            }
            lastNumber = calculationPosition.getPos();
         }
      }

      // Same pass over the declaration list, restarting from the sentinel.
      lastNumber = -1;
      for (OrderPosition declarationPosition : declarationRequest.getOrderPositions()) {
         if (lastNumber == -1) {
            lastNumber = declarationPosition.getPos();
         } else {
            while (declarationPosition.getPos() <= lastNumber) {
               declarationPosition.setPos(declarationPosition.getPos() + 1);
            }
            lastNumber = declarationPosition.getPos();
         }
      }
   }

   /**
    * Logs both lists at info level after a failed repair; prices are logged for the calculation
    * side only.
    */
   private static void printPositionData(OrderDeclarationRequest declarationRequest, OrderCalculationResponse calculationResponse) {
      LoggerFactory.getLogger(XTCICartManager.class).info("Orderpositions in calculation:");
      for (OrderPosition calculationPosition : calculationResponse.getContent().getOrderpositions()) {
         LoggerFactory.getLogger(XTCICartManager.class).info("Position " + calculationPosition.getPos() + ": " + calculationPosition.getArtId() + ", " + calculationPosition.getQuantity() + ", " + calculationPosition.getPrice());
      }

      LoggerFactory.getLogger(XTCICartManager.class).info("Orderpositions in declaration:");
      for (OrderPosition declarationPosition : declarationRequest.getOrderPositions()) {
         LoggerFactory.getLogger(XTCICartManager.class).info("Position " + declarationPosition.getPos() + ": " + declarationPosition.getArtId() + ", " + declarationPosition.getQuantity());
      }
   }

   /**
    * True only if both lists have equal length and, index by index, equal article id, quantity and
    * position number; these values are objects, so equals is used instead of ==.
    */
   private static boolean checkIfPositionsAreCorrect(OrderDeclarationRequest declarationRequest, OrderCalculationResponse calculationResponse) {
      if (declarationRequest.getOrderPositions().size() == calculationResponse.getContent().getOrderpositions().size()) {
         boolean allPositionsValid = true;
         for (int i=0; i<declarationRequest.getOrderPositions().size(); i++) {
            OrderPosition calculationPosition  = calculationResponse.getContent().getOrderpositions().get(i);
            OrderPosition declarationPosition = declarationRequest.getOrderPositions().get(i);

            if (!calculationPosition.getArtId().equals(declarationPosition.getArtId())
                    || !calculationPosition.getQuantity().equals(declarationPosition.getQuantity())
                    || !calculationPosition.getPos().equals(declarationPosition.getPos())) {
               allPositionsValid = false;
            }
         }
         return allPositionsValid;
      }
      return false;
   }

   /**
    * Finds which zero-priced positions in a calculation with photopacks are covered by photopack
    * credit, by running the same request again with photopacks disabled. A free article is matched
    * against every position of the same article in the second answer. Each match that is still
    * free there yields an entry whose quantity is the difference between the two answers, and if
    * no match is free, the whole quantity counts as paid from credit. Costs one extra service
    * call.
    */
   public static List<ArticlePaidFromCredit>  getNrOfArticlesPaidWithPhotopacks(OrderCalculationRequest xtciRequestWithPhotopacks,
         OrderCalculationResponse xtciResponseWithPhotopacks, XTCIService xtciService) throws XTCIException, XTCIServiceException {

      List<ArticlePaidFromCredit> ret = new ArrayList<>();

      OrderCalculationRequest xtciRequestWithoutPackspacks = xtciRequestWithPhotopacks.copy();
      xtciRequestWithoutPackspacks.setPhotopackEnabled(0);
      OrderCalculationResponse respWithoutPhotopacks = xtciService.calculateOrder(xtciRequestWithoutPackspacks);

      for (OrderPosition orderPosition : xtciResponseWithPhotopacks.getContent().getOrderpositions()) {

         if (orderPosition.getPrice() == 0) { // potentially a photopack article

            int priceWithoutPackspacks = 0;
            boolean found = false;
            for (OrderPosition positionWithoutPackspacks : respWithoutPhotopacks.getContent().getOrderpositions()) {

               // try to find same article in calculation without photopacks
               if (positionWithoutPackspacks.getArtId().equals(orderPosition.getArtId())) {

                  // if found, inspect and return how many articles are paid out of packspacks

                  if (positionWithoutPackspacks.getPrice() == 0) {
                     found = true;
                     ArticlePaidFromCredit paidFromCredit = new ArticlePaidFromCredit();
                     paidFromCredit.setArticleId(orderPosition.getArtId());
                     // For example, 5 free with photopacks and 2 still free without them gives 3
                     // paid from credit.
                     paidFromCredit.setQuantity(orderPosition.getQuantity() - positionWithoutPackspacks.getQuantity());
                     paidFromCredit.setNormalPrice(priceWithoutPackspacks);
                     ret.add(paidFromCredit);
                  } else {
                     // A priced match only records its price, which becomes the normal price of
                     // entries added for later matches or by the fallback below.
                     priceWithoutPackspacks = positionWithoutPackspacks.getPrice();
                  }
               }
            }

            // The normal price used here is that of the last priced match, or 0 if there was none.
            if (!found) {
            // the article is completely free anyway as its not paid with packspacks either (a free addon without spaces?)
            // handle as paid from packspacks anyway as we have no idea...

               ArticlePaidFromCredit paidFromCredit = new ArticlePaidFromCredit();
               paidFromCredit.setArticleId(orderPosition.getArtId());
               paidFromCredit.setQuantity(orderPosition.getQuantity());
               paidFromCredit.setNormalPrice(priceWithoutPackspacks);
               ret.add(paidFromCredit);
            }
         }
      }

      return ret;
   }

   /**
    * Prices the whole cart through the service and rebuilds it per order. The first pass calls the
    * service for each request, sums bill, coupon and shipping amounts, records one shipping-time
    * text per group, repairs the answer and attaches the photopack credit list to it. The second
    * pass pairs each request position with a response position and turns it into part costs; the
    * first position of each order also records that order's shipping group and the group's costs.
    * Any failure becomes a ConversionException.
    */
   @Override
   protected CartOrderpartsCalculations createCartWithCalculation(Cart cart)
         throws ConversionException
   {
      XTCIBuilderConverter converter = new XTCIBuilderConverter(mProjectWorkspace, mCWResources);

      CEWECartProperties cartProperties = new CEWECartProperties(cart.getProperties());

      try
      {
         // an order has multiple orderparts, each xtci position carries its order as wdy payload
         List<OrderCalculationRequest> xtciRequests = converter.createOrdercalculations(cart);

         List<OrderCalculationResponse> xtciResponses = new ArrayList<>();

         // Group id as text, mapped to a formatted delivery window; the first non-null window per
         // group is kept.
         Map<String, String> groupIdToShippingOptions = new HashMap<>();

         // ship group id to the costs of the group
         Map<String, ShippingGroupCosts> groupIdToShippingGroupCosts = new HashMap<>();

         // Sums over all requests, in the units the service returns.
         long totalBrutto = 0;
         long couponRefund = 0;
         long shippingBrutto = 0;

         for (OrderCalculationRequest xtciRequest : xtciRequests)
         {
            OrderCalculationResponse response = mXTCIService.calculateOrder(xtciRequest);

            // Computed before the repair below, so it reads the response as the service returned
            // it; this also costs a second calculation call for each request.
            List<ArticlePaidFromCredit> articlesPaidFromCredit = getNrOfArticlesPaidWithPhotopacks(xtciRequest, response, mXTCIService);

            totalBrutto += response.getContent().getBillSum().getValue();
            if (response.getContent().getCouponSum() != null)
            {
               couponRefund += response.getContent().getCouponSum().getValue();
            }
            // Shipping is the transfer price plus the optional shipment method fee.
            shippingBrutto += response.getContent().getTransfer().getPrice();
            if (response.getContent().getShipmentMethodFee() != null)
            {
               shippingBrutto += response.getContent().getShipmentMethodFee().getPrice();
            }

            if (response.getContent().getShippingTimes() != null && response.getContent().getShippingTimes().getShippingTimes() != null) {
               List<OrderCalculationShippingTime> listOfShippingTimes = response.getContent().getShippingTimes().getShippingTimes();

               for (OrderCalculationShippingTime shippingTime : listOfShippingTimes) {
                  String minTime = null;
                  String maxTime = null;

                  Date minTimeDate = null;
                  Date maxTimeDate = null;

                  // Only non-express shipping times are parsed; for express entries both dates
                  // stay null and the formatter returns null.
                  if (shippingTime.getExpress() == 0) {
                     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                     minTime = shippingTime.getMinTime();
                     maxTime = shippingTime.getMaxTime();
                     try {
                        minTimeDate = sdf.parse(minTime);
                        maxTimeDate = sdf.parse(maxTime);
                     } catch (ParseException e) {
                        // On a parse failure, any date not yet parsed stays null; for example, a
                        // valid minimum with a broken maximum yields the text "date - ".
                        LoggerFactory.getLogger(getClass()).error("Failed to parse Shipping-Time!");
                     }
                  }

                  // A stored null does not block the group, so a later entry of the same group can
                  // still fill it; once a non-null text is stored, it is kept.
                  if (groupIdToShippingOptions.get(xtciRequest.getGroup().getId()+"") == null) {
                     groupIdToShippingOptions.put(xtciRequest.getGroup().getId() + "", getFormattedShippingTimes(minTimeDate, maxTimeDate));
                  }
               }
            }

            xtciResponses.add(response);

            // Must run before the second pass, which pairs request and response positions by
            // index; it can also append split positions to the request.
            repairCompressedXTCIAnswer(xtciRequest, response);

            // store nr of article-quantities (from packspacks) that have to be shipped to retailer
            response.setWdyPayload(articlesPaidFromCredit);
         }
         // Read once for the cart-wide and group costs; part costs read currency and VAT share
         // from the provider again.
         CurrencyCode currencyCode =
               mCWResources.getArticleProvider().getCurrency();
         double vatShare = mCWResources.getArticleProvider().getVATShare();

         List<CostAggregated> costs = new ArrayList<>();
         // Both maps are keyed by the Order carried as payload on request positions, so parts from
         // several requests can join one order.
         Map<Order, List<OrderPartCalculation>> partCalculationPerOrder = new HashMap<>();
         Map<Order, List<ArticlePaidFromCredit>> articlesPaidFromCreditPerOrder = new HashMap<>();

         // content id of an order to its ship group id
         Map<String,String> orderToShippingGroupMapping = new HashMap<String, String>();

         // running id of the created order parts
         int partId = 0;

         // for each xtci request and response
         for (int i = 0; i < xtciRequests.size(); i++)
         {
            // get corresponding xtci request and response
            OrderCalculationRequest xtciRequest = xtciRequests.get(i);
            // Responses were stored in request order, so index i pairs each request with its own
            // answer.
            OrderCalculationResponse xtciResponse = xtciResponses.get(i);


            // response positions which are already assigned to a request position
            List<OrderPosition> usedPositionParts = new ArrayList<>();

            // These hold the same values for every position of one request; they are read again
            // per position but used only when an order is first seen.
            long shipmentTemp = 0;
            long totalBruttoTemp = 0;
            for (int j = 0; j < xtciRequest.getOrderPositions().size(); j++)
            {
               OrderPosition orderPosition = xtciRequest.getOrderPositions().get(j);

               // get the calculated order position with the same artId, falling back to the
               // calculated order position at the same index
               OrderPosition calculatedOrderPosition = xtciResponse.getContent().getOrderpositions().get(j);
               // Prefers the first unused response position with the same article id, so two
               // request positions of one article take distinct response entries; the index
               // fallback applies when no such entry is left. For example, request articles [7, 7]
               // against response [7, 7] take response 0 and then response 1.
               for(OrderPosition resOrderPos :xtciResponse.getContent().getOrderpositions()){
                  if (resOrderPos.getArtId().equals(orderPosition.getArtId()) && !usedPositionParts.contains(resOrderPos)){
                     calculatedOrderPosition = resOrderPos;
                     usedPositionParts.add(resOrderPos);
                     break;
                  }
               }

               // shipping cost are assigned to the complete group
               // as we do not have any grouping of orders, store cost for each
               // execute only once.
               shipmentTemp = xtciResponse.getContent().getTransfer().getPrice();
               totalBruttoTemp = xtciResponse.getContent().getBillSum().getValue();

               if (xtciResponse.getContent().getShipmentMethodFee() != null)
               {
                  shipmentTemp += xtciResponse.getContent().getShipmentMethodFee().getPrice();
               }

               // Both sales taxes are optional sums in the response and default to 0.
               long salesTax = 0;
               if (xtciResponse.getContent().getSalesTax() != null) {
                  salesTax += xtciResponse.getContent().getSalesTax().getValue();
               }

               long provincialSalesTax = 0;
               if (xtciResponse.getContent().getProvincialSalesTax() != null) {
                  provincialSalesTax += xtciResponse.getContent().getProvincialSalesTax().getValue();
               }

               // list of calculations links to original order
               List<OrderPartCalculation> partCalculations = partCalculationPerOrder
                     .get((Order) orderPosition.getWdyOrderPayload());
               // if empty init list else add
               if (partCalculations == null)
               {
                  // First position of this order: register its credit list, its shipping group and
                  // the group's costs.
                  partCalculations = new ArrayList<>();
                  partCalculationPerOrder.put((Order) orderPosition.getWdyOrderPayload(),
                        partCalculations);

                  // store nr of article-quantities (from packspacks) that have to be shipped to retailer
                  articlesPaidFromCreditPerOrder.put((Order) orderPosition.getWdyOrderPayload(), (List<ArticlePaidFromCredit>) xtciResponse.getWdyPayload());

                  // Maps the order's content id to its group id as text.
                  orderToShippingGroupMapping.put(((Order) orderPosition.getWdyOrderPayload()).getContentId(),
                        "" + xtciRequest.getGroup().getId());

                  // extract shipping costs
                  List<CostAggregated> shippingCosts = new ArrayList<>();
                  // Shipping and the group total are split into net and gross with the provider's
                  // VAT share, while both sales taxes are passed a VAT share of 0.0.
                  shippingCosts.add(new CostAggregated(CostNetGross.costOfGross(
                          Money.moneyOf(currencyCode,
                                shipmentTemp),
                        vatShare), CostType.SHIPPING));

                  shippingCosts.add(new CostAggregated(CostNetGross.costOfGross(
                          Money.moneyOf(currencyCode,
                                salesTax),
                          0.0), CostType.SALES_TAX));

                  shippingCosts.add(new CostAggregated(CostNetGross.costOfGross(
                          Money.moneyOf(currencyCode,
                                provincialSalesTax),
                          0.0), CostType.PROVINCIAL_SALES_TAX));

                  shippingCosts.add(new CostAggregated(CostNetGross.costOfGross(
                          Money.moneyOf(currencyCode,
                                totalBruttoTemp),
                        vatShare), CostType.TOTAL));

                  // A later order in the same group replaces this entry with costs built from its
                  // own response.
                  groupIdToShippingGroupCosts.put("" + xtciRequest.getGroup().getId(),
                        new ShippingGroupCosts(shippingCosts, mCWResources.getArticleProvider().getCurrency()));
               }

               // Part ids count up across all requests of this call, starting at 0.
               OrderPart part = new OrderPart(partId++,
                     orderPosition.getArtId().toString(),
                     orderPosition.getQuantity());
               Money valueAsDezimal = Money.moneyOf(mCWResources.getArticleProvider().getCurrency(),
                     calculatedOrderPosition.getPrice().intValue());

               Cost articleCost;
               // The provider decides whether calculated prices are gross or net, and the VAT
               // share derives the other figure.
               if (mCWResources.getArticleProvider().pricesIncludesVAT())
               {
                  articleCost = CostNetGross.costOfGross(valueAsDezimal,
                        mCWResources.getArticleProvider().getVATShare());
               } else
               {
                  // purchase price is netto
                  articleCost = CostNetGross.costOfNet(valueAsDezimal,
                        mCWResources.getArticleProvider().getVATShare());
               }

               // The flag marks a position with sub-parts: the request must list parts and the
               // calculated position must have at least one.
               partCalculations
                     .add(new OrderPartCalculation(part, articleCost,
                           orderPosition.getParts() != null
                                 && orderPosition.getParts().getParts() != null && calculatedOrderPosition.getParts().getParts().size() > 0));
               // part dependencies
               if (orderPosition.getParts() != null && orderPosition.getParts().getParts() != null)
               {
                  // Sub-part prices, article ids and quantities come from the calculated
                  // position's parts, not from the request's.
                  for (OrderPositionPart calculatedOrderPositionPart : calculatedOrderPosition.getParts().getParts())
                  {

                     Money valueAsDezimal2 =
                           Money.moneyOf(mCWResources.getArticleProvider().getCurrency(),
                                 calculatedOrderPositionPart
                                       .getPrice().intValue());

                     Cost articleCost2;
                     if (mCWResources.getArticleProvider().pricesIncludesVAT())
                     {
                        articleCost2 = CostNetGross.costOfGross(valueAsDezimal2,
                              mCWResources.getArticleProvider().getVATShare());
                     } else
                     {
                        // purchase price is netto
                        articleCost2 = CostNetGross.costOfNet(valueAsDezimal2,
                              mCWResources.getArticleProvider().getVATShare());
                     }

                     OrderPart part2 = new OrderPart(partId++,
                           calculatedOrderPositionPart.getArtId().toString(),
                           calculatedOrderPositionPart.getQuantity());
                     partCalculations
                           .add(new OrderPartCalculation(part2, articleCost2));
                  }
               }
            }
         }

         // create orders
         List<OrderWithPartsCalculation> orders = new ArrayList<>();
         // The list of orders follows HashMap iteration order.
         for (Map.Entry<Order, List<OrderPartCalculation>> e : partCalculationPerOrder
               .entrySet())
         {

            orders.add(new OrderWithPartsCalculation(e.getKey(), e.getValue(), articlesPaidFromCreditPerOrder.get(e.getKey())));
         }

         // add total costs
         costs.add(new CostAggregated(CostNetGross.costOfGross(
               Money.moneyOf(currencyCode, totalBrutto), vatShare),
               CostType.TOTAL));

         costs.add(new CostAggregated(CostNetGross.costOfGross(
               Money.moneyOf(currencyCode, shippingBrutto),
               vatShare), CostType.SHIPPING));

         costs.add(new CostAggregated(CostNetGross.costOfGross(
               Money.moneyOf(currencyCode, -couponRefund),
               vatShare), CostType.REFUND_COUPON));

         return new CartOrderpartsCalculations(orders, cart.getProperties(),
                       costs, cart,
                       groupIdToShippingOptions,
                       orderToShippingGroupMapping,
                       groupIdToShippingGroupCosts);
      } catch (Exception e)
      {
         throw new ConversionException(e);
      }
   }

   /**
    * Formats the window with the default date style of the default locale. Returns null when both
    * dates are missing, a single date when both format the same, and otherwise "min - max" with an
    * empty side for a missing date.
    */
   private String getFormattedShippingTimes(Date minDate, Date maxDate) {

      String sMinDate = "";
      String sMaxDate = "";

      if (minDate == null && maxDate == null) {
         return null;
      }

      if (minDate != null) {
         DateFormat shortFormatter = SimpleDateFormat.getDateInstance();
         sMinDate = shortFormatter.format(minDate);
      }

      if (maxDate != null) {
         DateFormat shortFormatter = SimpleDateFormat.getDateInstance();
         sMaxDate = shortFormatter.format(maxDate);
      }

      if (sMinDate.equals(sMaxDate)) {
         return sMinDate;
      }

      return sMinDate + " - " + sMaxDate;
   }

   /**
    * Fills input source, currency, discount types and transfer models into the map returned by
    * TypedMap.copy through the wrapper, then stores that map on the cart so the new values take
    * effect.
    */
   @Override
   public void resetProperties()
   {
      TypedMap props = TypedMap.copy(getCart().getProperties());
      CEWECartProperties cweCartProps = new CEWECartProperties(props);
      try
      {
         // The input source comes from the service's client data; the other values come from the
         // local article provider.
         cweCartProps.setInputSource(mXTCIService.getClientData().getInputSource());
         cweCartProps.setCurrency(mCWResources.getArticleProvider().getCurrency());
         cweCartProps.setDiscountTypes(mCWResources.getArticleProvider().getDiscountTypes());
         cweCartProps.setTransferModels(mCWResources.getArticleProvider().getTransferModels());
         getCart().setProperties(props); // or else no update!!!

      } catch (EntityNotFoundException e)
      {
         throw new RuntimeException(e); // we cannot fix if the ids are damaged
      }
   }

   /**
    * resetProperties always works on getCart(), not on the cart passed in here.
    */
   @Override
   protected void clearAndReset(Cart cart)
   {
      cart.getOrders().clear();
      // also reset the cart properties
      resetProperties();
   }

   /**
    * Decides whether the order may use a separate shipping address. Bill and cash on delivery
    * forbid it, each with its own explanation code; a postcard-kind project forbids it with code
    * 2; otherwise it is allowed with code 3. A null payment method forbids nothing by itself.
    */
   public ShippingAddressMetaInfo getShippingAddressInfo(PaymentMethod paymentMethod)
   {
      ShippingAddressMetaInfo shippingAddressMetaInfo = new ShippingAddressMetaInfo();

      if (paymentForbidsShippingAddress(paymentMethod))
      {
         shippingAddressMetaInfo.setShippingAddressAllowed(false);
         if (paymentMethod == PaymentMethod.BILL)
         {
            shippingAddressMetaInfo.setShippingAddressNotSetExplanation(ShippingAddressMetaInfo.BILL_NOT_ALLOWS_SHIPPINGADDRESS);
         } else if (paymentMethod == PaymentMethod.CASH_ON_DELIVERY)
         {
            shippingAddressMetaInfo.setShippingAddressNotSetExplanation(ShippingAddressMetaInfo.ONDELIVERY_NOT_ALLOWS_SHIPPINGADDRESS);
         }
      } else if (cartContainsArticleWhichForbidsShippingAddress())
      {
         shippingAddressMetaInfo.setShippingAddressAllowed(false);
         shippingAddressMetaInfo.setShippingAddressNotSetExplanation(ShippingAddressMetaInfo.POSTCARD_CANNOT_HAVE_SHIPPINGADDRESS);
      } else
      {
         shippingAddressMetaInfo.setShippingAddressAllowed(true);
         shippingAddressMetaInfo.setShippingAddressNotSetExplanation(ShippingAddressMetaInfo.SHIPPINGADDRESS_AVAILABLE);
      }
      return shippingAddressMetaInfo;
   }

   /**
    * Uses the payment method stored in the cart properties.
    */
   @Deprecated
   public ShippingAddressMetaInfo getShippingAddressInfo(CartOrderpartsCalculations calculations)
   {
      CEWECartProperties cartProperties = new CEWECartProperties(getCart().getProperties());
      return getShippingAddressInfo(cartProperties.getPaymentMethod(), calculations);
   }

   /**
    * Same rules as the payment-only overload, but first requires a payment method whenever the
    * cart's total gross is not zero, so a cart with a zero total may still pass null.
    */
   @Deprecated
   public ShippingAddressMetaInfo getShippingAddressInfo(PaymentMethod paymentMethod,
         CartOrderpartsCalculations calculations)
   {
      ShippingAddressMetaInfo shippingAddressMetaInfo = new ShippingAddressMetaInfo();
      int total = calculations.getCost(CostType.TOTAL).getGross().intValue();

      if (paymentMethod == null && total != 0) {
         throw new RuntimeException("payment may not be null but have cart value");
      }

      if (paymentForbidsShippingAddress(paymentMethod))
      {
         shippingAddressMetaInfo.setShippingAddressAllowed(false);
         if (paymentMethod == PaymentMethod.BILL)
         {
            shippingAddressMetaInfo.setShippingAddressNotSetExplanation(ShippingAddressMetaInfo.BILL_NOT_ALLOWS_SHIPPINGADDRESS);
         } else if (paymentMethod == PaymentMethod.CASH_ON_DELIVERY)
         {
            shippingAddressMetaInfo.setShippingAddressNotSetExplanation(ShippingAddressMetaInfo.ONDELIVERY_NOT_ALLOWS_SHIPPINGADDRESS);
         }
      } else if (cartContainsArticleWhichForbidsShippingAddress())
      {
         shippingAddressMetaInfo.setShippingAddressAllowed(false);
         shippingAddressMetaInfo.setShippingAddressNotSetExplanation(ShippingAddressMetaInfo.POSTCARD_CANNOT_HAVE_SHIPPINGADDRESS);
      } else
      {
         shippingAddressMetaInfo.setShippingAddressAllowed(true);
         shippingAddressMetaInfo.setShippingAddressNotSetExplanation(ShippingAddressMetaInfo.SHIPPINGADDRESS_AVAILABLE);
      }
      return shippingAddressMetaInfo;
   }

   /**
    * Only bill and cash on delivery forbid a shipping address; null does not.
    */
   private static boolean paymentForbidsShippingAddress(PaymentMethod paymentMethod)
   {
      return paymentMethod != null && (paymentMethod == PaymentMethod.BILL || paymentMethod == PaymentMethod.CASH_ON_DELIVERY);
   }

   /**
    * Uses the same postcard test as the bill payment rule.
    */
   private boolean cartContainsArticleWhichForbidsShippingAddress()
   {
      return cartContainsArticleWhichForbidsPaymethodBill(getCart(), mProjectWorkspace);
   }

   /**
    * Result of the shipping-address check: whether an address is allowed, plus an explanation code
    * that stays 0 until its setter is called.
    */
   public static class ShippingAddressMetaInfo
   {
      /**
       * Values for the explanation field, chosen by the getShippingAddressInfo methods.
       */
      public static final int BILL_NOT_ALLOWS_SHIPPINGADDRESS      = 1;
      public static final int POSTCARD_CANNOT_HAVE_SHIPPINGADDRESS = 2;
      public static final int SHIPPINGADDRESS_AVAILABLE            = 3;
      public static final int ONDELIVERY_NOT_ALLOWS_SHIPPINGADDRESS= 4;

      private boolean         shippingAddressAllowed;
      private int             shippingAddressNotSetExplanation;

      public boolean isShippingAddressAllowed()
      {
         return shippingAddressAllowed;
      }

      public void setShippingAddressAllowed(boolean shippingAddressAllowed)
      {
         this.shippingAddressAllowed = shippingAddressAllowed;
      }

      public int getShippingAddressNotSetExplanation()
      {
         return shippingAddressNotSetExplanation;
      }

      public void setShippingAddressNotSetExplanation(int shippingAddressNotSetExplanation)
      {
         this.shippingAddressNotSetExplanation = shippingAddressNotSetExplanation;
      }
   }

   /**
    * Immutable payment choice: the method plus, for credit cards, the card type and, for online
    * transfers, the transfer method; details that do not apply are null.
    */
   public static final class Payment
   {
      private final PaymentMethod                              method;
      private final de.brilaro.cewe.xtci.enums.CreditCard    creditCard;
      private final de.brilaro.cewe.xtci.enums.OnlineTransferMethod onlineTransferMethod;

      public Payment(PaymentMethod method,
            de.brilaro.cewe.xtci.enums.CreditCard creditCard,
            de.brilaro.cewe.xtci.enums.OnlineTransferMethod onlineTransferMethod)
      {
         super();
         this.method = method;
         this.creditCard = creditCard;
         this.onlineTransferMethod = onlineTransferMethod;
      }

      public PaymentMethod getMethod()
      {
         return method;
      }

      public de.brilaro.cewe.xtci.enums.CreditCard getCreditCard()
      {
         return creditCard;
      }

      /**
       * Equality and hash code use the method and credit card only, so payments that differ only
       * in online transfer method compare equal.
       */
      @Override
      public boolean equals(Object o)
      {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;

         Payment payment = (Payment) o;

         if (creditCard != payment.creditCard) return false;
         if (method != payment.method) return false;

         return true;
      }

      @Override
      public int hashCode()
      {
         int result = method != null ? method.hashCode() : 0;
         result = 31 * result + (creditCard != null ? creditCard.hashCode() : 0);
         return result;
      }
   }

   /**
    * Mutable pool of response quantity for one article, price and discount combination; quantity
    * counts down as declaration positions draw from it during repairCompressedXTCIAnswer.
    */
   private static class RepairedOrderData {
      int articleId;
      int quantity;
      int price;
      String discountType;
      int discountLevel;

      /**
       * Serves as the pool key, but its quantity part is always 0 when the key is built, so only
       * article, price and discount distinguish pools.
       */
      public String toString()
      {
         return articleId + "x" + price + "x" + discountType + "x" + discountLevel + "x" + quantity;
      }
   }


   /**
    * Validation failure carrying the issues that repair could not resolve; getReason returns them,
    * or an empty list when the exception is built from a message and cause.
    */
   public static class ProjectManagerValidationException extends ValidationException
   {

      private static final long serialVersionUID = 951273017203763201L;

      private List<Issue> scrubResult;

      public ProjectManagerValidationException(Order order, List<Issue> scrubResult)
      {
         super(order);
         this.scrubResult = scrubResult;
      }

      public ProjectManagerValidationException(String message, Throwable cause, Order order)
      {
         super(message, cause, order);
         scrubResult = new ArrayList<>(0);
      }

      public List<Issue> getReason()
      {
         return this.scrubResult;
      }
   }
}
