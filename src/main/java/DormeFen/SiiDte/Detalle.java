package DormeFen.SiiDte;

import MiveDor.Registration;

import java.math.BigInteger;

/**
 * Every instance shares the three static metadata tables declared at the bottom; only the field
 * values below them belong to one object.
 */
public class Detalle extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
   /**
    * Uses the element name Detalle, the same name getClassInfo gives the parent element info, then
    * resets all fields through init.
    */
   public Detalle()
   {
      setElementName("Detalle");
      init();
   }

   /**
    * Same as the default constructor except for the element name; the fields and the static tables
    * are identical whichever name is used.
    */
   public Detalle(String strElementName)
   {
      setElementName(strElementName);
      init();
   }

   /**
    * Runs from both constructors and from clone. It puts every field back to a fixed default and
    * clears each validity flag, so a freshly reset object has only TpoDoc and FolioDoc readable
    * without an exception.
    */
   protected void init()
   {
      try
      {

         Registration.iRegistrationIndicator = 0;
         // TpoDoc and FolioDoc have no flag, so these defaults are what their getters return until
         // a setter replaces them; neither getter ever throws.
         _tpoDoc =DoctoType.n39 ;
         _folioDoc =BigInteger.ZERO;
         _anulado =Detalle_Anulado.A ;
         _isValidAnulado=false;
         _tpoServ =Detalle_TpoServ.n1 ;
         _isValidTpoServ=false;
         // Each date field gets its own DateTime of type date. The date setters write into this
         // existing instance and reuse its type, so the instance must exist before any date setter
         // runs.
         _fchEmiDoc =new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
         _isValidFchEmiDoc=false;
         _fchVencDoc =new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
         _isValidFchVencDoc=false;
         _periodoDesde =new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
         _isValidPeriodoDesde=false;
         _periodoHasta =new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
         _isValidPeriodoHasta=false;
         _cdgSIISucur =BigInteger.ZERO;
         _isValidCdgSIISucur=false;
         // The string defaults are assigned directly, so the empty string never passes through the
         // row 9 or row 10 checks here.
         _rUTCliente ="";
         _isValidRUTCliente=false;
         _codIntCli ="";
         _isValidCodIntCli=false;
         _mntExe =BigInteger.ZERO;
         _isValidMntExe=false;
         _mntTotal =BigInteger.ZERO;
         _isValidMntTotal=false;
         _mntNoFact =BigInteger.ZERO;
         _isValidMntNoFact=false;
         _mntPeriodo =BigInteger.ZERO;
         _isValidMntPeriodo=false;
         _saldoAnt =BigInteger.ZERO;
         _isValidSaldoAnt=false;
         _vlrPagar =BigInteger.ZERO;
         _isValidVlrPagar=false;
         _totTicketBoleta =BigInteger.ZERO;
         _isValidTotTicketBoleta=false;

         // These calls build the static tables on the first construction. Setters index
         // _elementInfo from 1 to 17, and the array stays null until getClassElementInfo runs, so
         // skipping this call would leave a new object whose setters fail.
         getClassAttributeInfo();
         getClassElementInfo();
      }
      catch (com.daltenex.ltxmllib12.exceptions.LtException e)
      {
         e.printStackTrace();
         throw new java.lang.InternalError();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         throw new java.lang.InternalError();
      }
   }

   /**
    * Produces an independent copy. Enum values and strings are shared, while every BigInteger and
    * DateTime the copy ends up holding is a new object.
    */
   public java.lang.Object clone() throws java.lang.CloneNotSupportedException
   {

      try
      {
         // never runs; lets the LtException handler below compile
         if (false)
         {
            throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
         }

         // super.clone gives a shallow copy whose DateTime fields still point at this object's
         // instances. Calling init on it replaces them with fresh defaults, so invalid date fields
         // in the copy never share an instance with the original.
         Detalle clone = (Detalle) super.clone();
         clone.init();
         // Enum constants are copied by reference; no deep copy is needed for them.
         clone._tpoDoc = _tpoDoc;
         // FolioDoc is always copied because it has no flag. The toString round trip builds a new
         // BigInteger with the same value, for example 1234 becomes "1234" and then 1234 again.
         clone._folioDoc = new java.math.BigInteger(_folioDoc.toString());
         clone._anulado = _anulado;
         clone._isValidAnulado = _isValidAnulado;
         clone._tpoServ = _tpoServ;
         clone._isValidTpoServ = _isValidTpoServ;
         // Each optional value is copied only while its flag is set; otherwise the copy keeps the
         // default init just gave it, and the flag copied on the next line stays false.
         if (_isValidFchEmiDoc)
         {
            clone._fchEmiDoc = (com.daltenex.ltxmllib12.DateTime) _fchEmiDoc.clone();
         }
         clone._isValidFchEmiDoc = _isValidFchEmiDoc;
         if (_isValidFchVencDoc)
         {
            clone._fchVencDoc = (com.daltenex.ltxmllib12.DateTime) _fchVencDoc.clone();
         }
         clone._isValidFchVencDoc = _isValidFchVencDoc;
         if (_isValidPeriodoDesde)
         {
            clone._periodoDesde = (com.daltenex.ltxmllib12.DateTime) _periodoDesde.clone();
         }
         clone._isValidPeriodoDesde = _isValidPeriodoDesde;
         if (_isValidPeriodoHasta)
         {
            clone._periodoHasta = (com.daltenex.ltxmllib12.DateTime) _periodoHasta.clone();
         }
         clone._isValidPeriodoHasta = _isValidPeriodoHasta;
         if (_isValidCdgSIISucur)
         {
            clone._cdgSIISucur = new java.math.BigInteger(_cdgSIISucur.toString());
         }
         clone._isValidCdgSIISucur = _isValidCdgSIISucur;
         if (_isValidRUTCliente)
         {
            // Strings are immutable, so sharing the reference is enough.
            clone._rUTCliente = _rUTCliente;
         }
         clone._isValidRUTCliente = _isValidRUTCliente;
         if (_isValidCodIntCli)
         {
            clone._codIntCli = _codIntCli;
         }
         clone._isValidCodIntCli = _isValidCodIntCli;
         if (_isValidMntExe)
         {
            clone._mntExe = new java.math.BigInteger(_mntExe.toString());
         }
         clone._isValidMntExe = _isValidMntExe;
         if (_isValidMntTotal)
         {
            clone._mntTotal = new java.math.BigInteger(_mntTotal.toString());
         }
         clone._isValidMntTotal = _isValidMntTotal;
         if (_isValidMntNoFact)
         {
            clone._mntNoFact = new java.math.BigInteger(_mntNoFact.toString());
         }
         clone._isValidMntNoFact = _isValidMntNoFact;
         if (_isValidMntPeriodo)
         {
            clone._mntPeriodo = new java.math.BigInteger(_mntPeriodo.toString());
         }
         clone._isValidMntPeriodo = _isValidMntPeriodo;
         if (_isValidSaldoAnt)
         {
            clone._saldoAnt = new java.math.BigInteger(_saldoAnt.toString());
         }
         clone._isValidSaldoAnt = _isValidSaldoAnt;
         if (_isValidVlrPagar)
         {
            clone._vlrPagar = new java.math.BigInteger(_vlrPagar.toString());
         }
         clone._isValidVlrPagar = _isValidVlrPagar;
         if (_isValidTotTicketBoleta)
         {
            clone._totTicketBoleta = new java.math.BigInteger(_totTicketBoleta.toString());
         }
         clone._isValidTotTicketBoleta = _isValidTotTicketBoleta;
         // The copy now matches this object field for field, with its own BigInteger and DateTime
         // instances for every copied value.
         return clone;
      }
      catch (java.lang.CloneNotSupportedException cex)
      {
         cex.printStackTrace();
         throw new java.lang.InternalError();
      }
      catch (com.daltenex.ltxmllib12.exceptions.LtException e)
      {
         e.printStackTrace();
         throw new java.lang.InternalError();
      }
   }

   /**
    * Returns the same namespace URI that getNamespace returns and that every row of the metadata
    * tables carries.
    */
   public java.lang.String getTargetNamespace()
   {
      return "http://www.sii.cl/SiiDte";
   }

   
   /**
    * Mandatory field with no flag, so this getter never throws and simply returns the current
    * value.
    */
   public DormeFen.SiiDte.DoctoType getTpoDoc()
   {
      return _tpoDoc;
   }

   /**
    * No restriction row is consulted here, unlike setFolioDoc; the value is stored as given.
    */
   public void setTpoDoc(DormeFen.SiiDte.DoctoType tpoDoc)
   {
      _tpoDoc = tpoDoc;
   }
   
   /**
    * Never throws, although it declares LtException; FolioDoc has no flag to check.
    */
   public java.math.BigInteger getFolioDoc() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      return _folioDoc;
   }

   /**
    * Checks the value against row 1 before assigning it. If the check throws, the exception
    * propagates and the previous value stays in place.
    */
   public void setFolioDoc(java.math.BigInteger folioDoc) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[1].checkRestriction(folioDoc);
      _folioDoc =folioDoc;
   }
   
   /**
    * Throws while the flag is false, even though _anulado then still holds its default A; a caller
    * must test isValidAnulado first or set a value.
    */
   public DormeFen.SiiDte.Detalle_Anulado getAnulado() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidAnulado)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Anulado is not valid. Set AnuladoValid = true");
      }
      return _anulado;
   }

   /**
    * Enum setter with no restriction check. Storing any value raises the flag, so a later
    * getAnulado call returns it.
    */
   public void setAnulado(DormeFen.SiiDte.Detalle_Anulado anulado) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _anulado = anulado;
      _isValidAnulado = true;
   }

   public boolean isValidAnulado()
   {
      return _isValidAnulado;
   }

   /**
    * Does nothing when the requested state equals the current one, so an existing value survives a
    * repeated call. On a change it restores A and then sets the flag, for example true to false
    * leaves A stored and getAnulado throwing.
    */
   public void setValidAnulado(boolean isValidAnulado) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidAnulado!=_isValidAnulado)
      {
         _anulado =Detalle_Anulado.A ;
         _isValidAnulado=isValidAnulado;
      }
   }
   
   /**
    * Same guard as getAnulado: throws until a value is set or the flag is raised.
    */
   public DormeFen.SiiDte.Detalle_TpoServ getTpoServ() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidTpoServ)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TpoServ is not valid. Set TpoServValid = true");
      }
      return _tpoServ;
   }

   /**
    * No restriction check; the flag is raised together with the value.
    */
   public void setTpoServ(DormeFen.SiiDte.Detalle_TpoServ tpoServ) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _tpoServ = tpoServ;
      _isValidTpoServ = true;
   }

   public boolean isValidTpoServ()
   {
      return _isValidTpoServ;
   }

   /**
    * On a change the value returns to n1 and the flag takes the requested state; a call with the
    * current state leaves both untouched.
    */
   public void setValidTpoServ(boolean isValidTpoServ) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidTpoServ!=_isValidTpoServ)
      {
         _tpoServ =Detalle_TpoServ.n1 ;
         _isValidTpoServ=isValidTpoServ;
      }
   }
   
   /**
    * Returns the field's own DateTime instance rather than a copy, so changes made through the
    * returned object alter this element.
    */
   public com.daltenex.ltxmllib12.DateTime getFchEmiDoc() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidFchEmiDoc)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property FchEmiDoc is not valid. Set FchEmiDocValid = true");
      }
      return _fchEmiDoc;
   }

   /**
    * Order matters: the row 4 check runs first, so a rejected value leaves both the flag and the
    * stored date unchanged. After that the flag is raised and the argument's value is written into
    * the existing DateTime.
    */
   public void setFchEmiDoc(com.daltenex.ltxmllib12.DateTime fchEmiDoc) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[4].checkRestriction(fchEmiDoc);
      _isValidFchEmiDoc = true;
// The field keeps its own DateTime instance and passes its own type, date, so the stored field
// stays a date-typed instance whatever the argument holds.
_fchEmiDoc.setDateTime(fchEmiDoc,_fchEmiDoc.getType());   }

   public boolean isValidFchEmiDoc()
   {
      return _isValidFchEmiDoc;
   }

   /**
    * Resets through setFchEmiDoc with a fresh date-typed DateTime, so the reset value passes the
    * row 4 check like any other. The setter raises the flag, and the next line then overwrites it
    * with the requested state.
    */
   public void setValidFchEmiDoc(boolean isValidFchEmiDoc) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidFchEmiDoc!=_isValidFchEmiDoc)
      {
         setFchEmiDoc(new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date)); 
         _isValidFchEmiDoc=isValidFchEmiDoc;
      }
   }
   
   /**
    * Throws until FchVencDoc is set or its flag is raised; returns the live instance, not a copy.
    */
   public com.daltenex.ltxmllib12.DateTime getFchVencDoc() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidFchVencDoc)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property FchVencDoc is not valid. Set FchVencDocValid = true");
      }
      return _fchVencDoc;
   }

   /**
    * Row 5 check first, then the flag, then the value is written into the existing date-typed
    * instance, the same order as setFchEmiDoc.
    */
   public void setFchVencDoc(com.daltenex.ltxmllib12.DateTime fchVencDoc) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[5].checkRestriction(fchVencDoc);
      _isValidFchVencDoc = true;
_fchVencDoc.setDateTime(fchVencDoc,_fchVencDoc.getType());   }

   public boolean isValidFchVencDoc()
   {
      return _isValidFchVencDoc;
   }

   /**
    * A change of state resets the value through the setter and its row 5 check, then stores the
    * requested flag.
    */
   public void setValidFchVencDoc(boolean isValidFchVencDoc) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidFchVencDoc!=_isValidFchVencDoc)
      {
         setFchVencDoc(new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date)); 
         _isValidFchVencDoc=isValidFchVencDoc;
      }
   }
   
   /**
    * Throws until PeriodoDesde is valid; the returned DateTime is the stored instance itself.
    */
   public com.daltenex.ltxmllib12.DateTime getPeriodoDesde() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidPeriodoDesde)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property PeriodoDesde is not valid. Set PeriodoDesdeValid = true");
      }
      return _periodoDesde;
   }

   /**
    * Validated against row 6 before the flag is raised and the value is copied into the field's
    * own instance.
    */
   public void setPeriodoDesde(com.daltenex.ltxmllib12.DateTime periodoDesde) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[6].checkRestriction(periodoDesde);
      _isValidPeriodoDesde = true;
_periodoDesde.setDateTime(periodoDesde,_periodoDesde.getType());   }

   public boolean isValidPeriodoDesde()
   {
      return _isValidPeriodoDesde;
   }

   /**
    * Same reset pattern as the other date fields, running through the row 6 check.
    */
   public void setValidPeriodoDesde(boolean isValidPeriodoDesde) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidPeriodoDesde!=_isValidPeriodoDesde)
      {
         setPeriodoDesde(new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date)); 
         _isValidPeriodoDesde=isValidPeriodoDesde;
      }
   }
   
   /**
    * Throws until PeriodoHasta is valid; returns the stored instance.
    */
   public com.daltenex.ltxmllib12.DateTime getPeriodoHasta() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidPeriodoHasta)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property PeriodoHasta is not valid. Set PeriodoHastaValid = true");
      }
      return _periodoHasta;
   }

   /**
    * Validated against row 7, then written into the field's existing date-typed DateTime.
    */
   public void setPeriodoHasta(com.daltenex.ltxmllib12.DateTime periodoHasta) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[7].checkRestriction(periodoHasta);
      _isValidPeriodoHasta = true;
_periodoHasta.setDateTime(periodoHasta,_periodoHasta.getType());   }

   public boolean isValidPeriodoHasta()
   {
      return _isValidPeriodoHasta;
   }

   /**
    * A change of state resets through setPeriodoHasta, which raises the flag; the requested state
    * is stored after that.
    */
   public void setValidPeriodoHasta(boolean isValidPeriodoHasta) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidPeriodoHasta!=_isValidPeriodoHasta)
      {
         setPeriodoHasta(new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date)); 
         _isValidPeriodoHasta=isValidPeriodoHasta;
      }
   }
   
   /**
    * Throws while the flag is false even though the field then holds zero.
    */
   public java.math.BigInteger getCdgSIISucur() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidCdgSIISucur)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CdgSIISucur is not valid. Set CdgSIISucurValid = true");
      }
      return _cdgSIISucur;
   }

   /**
    * Row 8 is checked before anything changes, so a rejected value leaves both the flag and the
    * old value as they were.
    */
   public void setCdgSIISucur(java.math.BigInteger cdgSIISucur) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[8].checkRestriction(cdgSIISucur);
      _isValidCdgSIISucur = true;
      _cdgSIISucur =cdgSIISucur;
   }

   public boolean isValidCdgSIISucur()
   {
      return _isValidCdgSIISucur;
   }

   public void setValidCdgSIISucur(boolean isValidCdgSIISucur) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidCdgSIISucur!=_isValidCdgSIISucur)
      {
         // The default is assigned directly, as in init(), so it skips the row 8 check. The next
         // line then sets the requested state.
         _cdgSIISucur =BigInteger.ZERO;
         _isValidCdgSIISucur=isValidCdgSIISucur;
      }
   }
   
   /**
    * Throws until RUTCliente is set or marked valid.
    */
   public java.lang.String getRUTCliente() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidRUTCliente)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property RUTCliente is not valid. Set RUTClienteValid = true");
      }
      return _rUTCliente;
   }

   /**
    * The argument goes through WhitespaceUtils.preserve, matching the Preserve rule on row 9, and
    * the processed string is what is checked and stored. Row 9 carries the pattern
    * [0-9]+-([0-9]|K), which a value such as 12345678-K fits and 12345678K does not. On a failed
    * check nothing changes.
    */
   public void setRUTCliente(java.lang.String rUTCliente) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      java.lang.String strRUTCliente = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(rUTCliente);
      
      _elementInfo[9].checkRestriction(strRUTCliente);
      _isValidRUTCliente = true;
      _rUTCliente =strRUTCliente;
   }

   public boolean isValidRUTCliente()
   {
      return _isValidRUTCliente;
   }

   public void setValidRUTCliente(boolean isValidRUTCliente) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidRUTCliente!=_isValidRUTCliente)
      {
         // The empty default is assigned directly, as in init(), so it skips the row 9 check. The
         // flag is assigned after it.
         _rUTCliente ="";
         _isValidRUTCliente=isValidRUTCliente;
      }
   }
   
   /**
    * Throws until CodIntCli is set or marked valid.
    */
   public java.lang.String getCodIntCli() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidCodIntCli)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodIntCli is not valid. Set CodIntCliValid = true");
      }
      return _codIntCli;
   }

   /**
    * Same flow as setRUTCliente, using row 10, which carries no pattern.
    */
   public void setCodIntCli(java.lang.String codIntCli) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      java.lang.String strCodIntCli = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(codIntCli);
      
      _elementInfo[10].checkRestriction(strCodIntCli);
      _isValidCodIntCli = true;
      _codIntCli =strCodIntCli;
   }

   public boolean isValidCodIntCli()
   {
      return _isValidCodIntCli;
   }

   /**
    * Unlike setValidRUTCliente, this reset goes through setCodIntCli, so the empty string is run
    * through preserve and the row 10 check before the requested flag is stored.
    */
   public void setValidCodIntCli(boolean isValidCodIntCli) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidCodIntCli!=_isValidCodIntCli)
      {
         setCodIntCli(""); 
         _isValidCodIntCli=isValidCodIntCli;
      }
   }
   
   /**
    * Throws while the flag is false, even though the field then holds zero.
    */
   public java.math.BigInteger getMntExe() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidMntExe)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntExe is not valid. Set MntExeValid = true");
      }
      return _mntExe;
   }

   /**
    * Row 11 is checked first; only a value that passes raises the flag and replaces the old one.
    */
   public void setMntExe(java.math.BigInteger mntExe) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[11].checkRestriction(mntExe);
      _isValidMntExe = true;
      _mntExe =mntExe;
   }

   public boolean isValidMntExe()
   {
      return _isValidMntExe;
   }

   /**
    * A change of state stores zero through setMntExe, which checks zero against row 11 and raises
    * the flag; the requested state is stored after that. For example, false to true leaves MntExe
    * readable as 0.
    */
   public void setValidMntExe(boolean isValidMntExe) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidMntExe!=_isValidMntExe)
      {
         setMntExe(BigInteger.ZERO); 
         _isValidMntExe=isValidMntExe;
      }
   }
   
   /**
    * Throws until MntTotal is valid.
    */
   public java.math.BigInteger getMntTotal() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidMntTotal)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntTotal is not valid. Set MntTotalValid = true");
      }
      return _mntTotal;
   }

   /**
    * Validated against row 12 before the flag and the value change.
    */
   public void setMntTotal(java.math.BigInteger mntTotal) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[12].checkRestriction(mntTotal);
      _isValidMntTotal = true;
      _mntTotal =mntTotal;
   }

   public boolean isValidMntTotal()
   {
      return _isValidMntTotal;
   }

   /**
    * Resets to zero through the setter, so zero passes the row 12 check, then stores the requested
    * flag.
    */
   public void setValidMntTotal(boolean isValidMntTotal) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidMntTotal!=_isValidMntTotal)
      {
         setMntTotal(BigInteger.ZERO); 
         _isValidMntTotal=isValidMntTotal;
      }
   }
   
   /**
    * Throws until MntNoFact is valid.
    */
   public java.math.BigInteger getMntNoFact() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidMntNoFact)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntNoFact is not valid. Set MntNoFactValid = true");
      }
      return _mntNoFact;
   }

   /**
    * Validated against row 13 before any state changes.
    */
   public void setMntNoFact(java.math.BigInteger mntNoFact) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[13].checkRestriction(mntNoFact);
      _isValidMntNoFact = true;
      _mntNoFact =mntNoFact;
   }

   public boolean isValidMntNoFact()
   {
      return _isValidMntNoFact;
   }

   /**
    * Zero goes through setMntNoFact and row 13 before the requested flag is stored.
    */
   public void setValidMntNoFact(boolean isValidMntNoFact) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidMntNoFact!=_isValidMntNoFact)
      {
         setMntNoFact(BigInteger.ZERO); 
         _isValidMntNoFact=isValidMntNoFact;
      }
   }
   
   /**
    * Throws until MntPeriodo is valid.
    */
   public java.math.BigInteger getMntPeriodo() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidMntPeriodo)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntPeriodo is not valid. Set MntPeriodoValid = true");
      }
      return _mntPeriodo;
   }

   /**
    * Validated against row 14 before the flag and the value change.
    */
   public void setMntPeriodo(java.math.BigInteger mntPeriodo) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[14].checkRestriction(mntPeriodo);
      _isValidMntPeriodo = true;
      _mntPeriodo =mntPeriodo;
   }

   public boolean isValidMntPeriodo()
   {
      return _isValidMntPeriodo;
   }

   /**
    * Same reset through the setter and row 14; a call with the current state keeps the stored
    * amount.
    */
   public void setValidMntPeriodo(boolean isValidMntPeriodo) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidMntPeriodo!=_isValidMntPeriodo)
      {
         setMntPeriodo(BigInteger.ZERO); 
         _isValidMntPeriodo=isValidMntPeriodo;
      }
   }
   
   /**
    * Throws until SaldoAnt is valid.
    */
   public java.math.BigInteger getSaldoAnt() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidSaldoAnt)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property SaldoAnt is not valid. Set SaldoAntValid = true");
      }
      return _saldoAnt;
   }

   /**
    * Validated against row 15 before any state changes.
    */
   public void setSaldoAnt(java.math.BigInteger saldoAnt) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[15].checkRestriction(saldoAnt);
      _isValidSaldoAnt = true;
      _saldoAnt =saldoAnt;
   }

   public boolean isValidSaldoAnt()
   {
      return _isValidSaldoAnt;
   }

   /**
    * Resets to zero through setSaldoAnt and row 15, then stores the requested flag.
    */
   public void setValidSaldoAnt(boolean isValidSaldoAnt) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidSaldoAnt!=_isValidSaldoAnt)
      {
         setSaldoAnt(BigInteger.ZERO); 
         _isValidSaldoAnt=isValidSaldoAnt;
      }
   }
   
   /**
    * Throws until VlrPagar is valid.
    */
   public java.math.BigInteger getVlrPagar() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidVlrPagar)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property VlrPagar is not valid. Set VlrPagarValid = true");
      }
      return _vlrPagar;
   }

   /**
    * Validated against row 16 before the flag and the value change.
    */
   public void setVlrPagar(java.math.BigInteger vlrPagar) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[16].checkRestriction(vlrPagar);
      _isValidVlrPagar = true;
      _vlrPagar =vlrPagar;
   }

   public boolean isValidVlrPagar()
   {
      return _isValidVlrPagar;
   }

   /**
    * Resets to zero through the setter and row 16, then stores the requested flag.
    */
   public void setValidVlrPagar(boolean isValidVlrPagar) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidVlrPagar!=_isValidVlrPagar)
      {
         setVlrPagar(BigInteger.ZERO); 
         _isValidVlrPagar=isValidVlrPagar;
      }
   }
   
   /**
    * Throws until TotTicketBoleta is valid.
    */
   public java.math.BigInteger getTotTicketBoleta() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (!_isValidTotTicketBoleta)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TotTicketBoleta is not valid. Set TotTicketBoletaValid = true");
      }
      return _totTicketBoleta;
   }

   /**
    * Validated against row 17, the last row of the table, before any state changes.
    */
   public void setTotTicketBoleta(java.math.BigInteger totTicketBoleta) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      _elementInfo[17].checkRestriction(totTicketBoleta);
      _isValidTotTicketBoleta = true;
      _totTicketBoleta =totTicketBoleta;
   }

   public boolean isValidTotTicketBoleta()
   {
      return _isValidTotTicketBoleta;
   }

   /**
    * Resets to zero through setTotTicketBoleta and row 17, then stores the requested flag.
    */
   public void setValidTotTicketBoleta(boolean isValidTotTicketBoleta) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if(isValidTotTicketBoleta!=_isValidTotTicketBoleta)
      {
         setTotTicketBoleta(BigInteger.ZERO); 
         _isValidTotTicketBoleta=isValidTotTicketBoleta;
      }
   }

   /**
    * Same URI as getTargetNamespace and every metadata row.
    */
   public java.lang.String getNamespace()
   {
      return "http://www.sii.cl/SiiDte";
   }

   /**
    * The object is its own base, so callers get this same instance back.
    */
   public com.daltenex.ltxmllib12.XmlObjectBase getBase()
   {
      return this;
   }
   /**
    * Takes no action on any event, so no event changes this element's fields.
    */
   protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase obj, int intEventId, java.lang.Object callbackInfo) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
   {
   }
   
   /**
    * Built on the first call that finds the static field null and shared afterwards. It describes
    * a sequence-group element named Detalle in the SiiDte namespace.
    */
   protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception
   {
      if(_parentElementInfo==null)
      {
         _parentElementInfo=new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,com.daltenex.ltxmllib12.XmlElementType.Element,"Detalle","http://www.sii.cl/SiiDte",true,false,null,null,com.daltenex.ltxmllib12.ConversionType.type_None,null,false);
      }
      return _parentElementInfo;
   }

   /**
    * Each row's position is the index the setters use, 0 for TpoDoc up to 17 for TotTicketBoleta,
    * in the order the elements appear in the sequence. Getter and setter names are given as
    * strings, so renaming a method or the class means changing the matching strings here.
    */
   protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws java.lang.Exception
   {
      if(_elementInfo==null)
      {   
         // Exactly 18 rows: two mandatory ones and sixteen optional ones, one for each field.
         _elementInfo=new com.daltenex.ltxmllib12.ElementInfo[18];
         // Rows 0 and 1 are the mandatory ones and pass null where optional rows pass an isValid
         // getter. No setter checks row 0.
         _elementInfo[0]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd("TpoDoc",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getTpoDoc"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setTpoDoc","DormeFen.SiiDte.DoctoType"),
            null,
            null,
            getEnumFromString("DormeFen.SiiDte.DoctoType")
          );
         // Integer row with collapsed whitespace. Rows 1 and 8 pass the same restriction
         // arguments.
         _elementInfo[1]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("FolioDoc",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getFolioDoc"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setFolioDoc","java.math.BigInteger"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Integer,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","1","","","","-1")   
          );
         // Optional enum rows pass the isValid getter as the fifth argument, tying the row to the
         // field's flag.
         _elementInfo[2]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt("Anulado",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getAnulado"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setAnulado","DormeFen.SiiDte.Detalle_Anulado"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidAnulado"),
            null,
            null,
            getEnumFromString("DormeFen.SiiDte.Detalle_Anulado")
          );
         _elementInfo[3]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt("TpoServ",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getTpoServ"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setTpoServ","DormeFen.SiiDte.Detalle_TpoServ"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidTpoServ"),
            null,
            null,
            getEnumFromString("DormeFen.SiiDte.Detalle_TpoServ")
          );
         // The four date rows use type_Date, collapsed whitespace and a restriction set with no
         // pattern.
         _elementInfo[4]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("FchEmiDoc",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getFchEmiDoc"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setFchEmiDoc","com.daltenex.ltxmllib12.DateTime"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidFchEmiDoc"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Date,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")   
          );
         _elementInfo[5]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("FchVencDoc",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getFchVencDoc"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setFchVencDoc","com.daltenex.ltxmllib12.DateTime"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidFchVencDoc"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Date,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")   
          );
         _elementInfo[6]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("PeriodoDesde",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getPeriodoDesde"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setPeriodoDesde","com.daltenex.ltxmllib12.DateTime"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidPeriodoDesde"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Date,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")   
          );
         _elementInfo[7]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("PeriodoHasta",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getPeriodoHasta"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setPeriodoHasta","com.daltenex.ltxmllib12.DateTime"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidPeriodoHasta"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Date,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")   
          );
         _elementInfo[8]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CdgSIISucur",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getCdgSIISucur"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setCdgSIISucur","java.math.BigInteger"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidCdgSIISucur"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Integer,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","1","","","","-1")   
          );
         // The Preserve rule here matches the WhitespaceUtils.preserve call in setRUTCliente, and
         // the pattern is the one that setter's check uses.
         _elementInfo[9]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("RUTCliente",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getRUTCliente"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setRUTCliente","java.lang.String"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidRUTCliente"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_String,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("[0-9]+-([0-9]|K)","3","10","","","","","-1")   
          );
         // String row with no pattern; setCodIntCli and its reset both run through it.
         _elementInfo[10]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CodIntCli",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getCodIntCli"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setCodIntCli","java.lang.String"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidCodIntCli"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_String,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","80","","","","","-1")   
          );
         // Rows 11, 12 and 17 pass identical restriction arguments, while rows 13 to 16 leave the
         // fourth argument empty.
         _elementInfo[11]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("MntExe",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getMntExe"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setMntExe","java.math.BigInteger"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidMntExe"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Integer,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0","","","","-1")   
          );
         _elementInfo[12]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("MntTotal",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getMntTotal"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setMntTotal","java.math.BigInteger"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidMntTotal"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Integer,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0","","","","-1")   
          );
         _elementInfo[13]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("MntNoFact",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getMntNoFact"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setMntNoFact","java.math.BigInteger"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidMntNoFact"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Integer,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")   
          );
         _elementInfo[14]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("MntPeriodo",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getMntPeriodo"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setMntPeriodo","java.math.BigInteger"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidMntPeriodo"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Integer,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")   
          );
         _elementInfo[15]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("SaldoAnt",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getSaldoAnt"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setSaldoAnt","java.math.BigInteger"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidSaldoAnt"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Integer,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")   
          );
         _elementInfo[16]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("VlrPagar",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getVlrPagar"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setVlrPagar","java.math.BigInteger"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidVlrPagar"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Integer,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")   
          );
         _elementInfo[17]= new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("TotTicketBoleta",
            "http://www.sii.cl/SiiDte",
            findGetterMethod("DormeFen.SiiDte.Detalle","getTotTicketBoleta"),
            findSetterMethod("DormeFen.SiiDte.Detalle","setTotTicketBoleta","java.math.BigInteger"),
            findGetterMethod("DormeFen.SiiDte.Detalle","isValidTotTicketBoleta"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Integer,
            null,
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0","","","","-1")   
          );
      }
      // Returns the shared table; every instance reads the same rows.
      return _elementInfo;
   }

   /**
    * The element has no attributes, so the shared table is an empty array rather than null.
    */
   protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
   {
      if(_attributeInfo==null)
      {
         _attributeInfo=new com.daltenex.ltxmllib12.AttributeInfo[0];
      }
      return _attributeInfo;
   }

   /**
    * The two mandatory values, with no flags beside them.
    */
   protected DormeFen.SiiDte.DoctoType _tpoDoc;
   protected java.math.BigInteger _folioDoc;
   /**
    * From here each optional value sits next to its flag. While the flag is false the getter
    * throws, and clone does not copy the value.
    */
   protected DormeFen.SiiDte.Detalle_Anulado _anulado;
   protected boolean _isValidAnulado;
   protected DormeFen.SiiDte.Detalle_TpoServ _tpoServ;
   protected boolean _isValidTpoServ;
   protected boolean _isValidFchEmiDoc;
   protected com.daltenex.ltxmllib12.DateTime _fchEmiDoc;
   protected boolean _isValidFchVencDoc;
   protected com.daltenex.ltxmllib12.DateTime _fchVencDoc;
   protected boolean _isValidPeriodoDesde;
   protected com.daltenex.ltxmllib12.DateTime _periodoDesde;
   protected boolean _isValidPeriodoHasta;
   protected com.daltenex.ltxmllib12.DateTime _periodoHasta;
   protected boolean _isValidCdgSIISucur;
   protected java.math.BigInteger _cdgSIISucur;
   protected boolean _isValidRUTCliente;
   protected java.lang.String _rUTCliente;
   protected boolean _isValidCodIntCli;
   protected java.lang.String _codIntCli;
   protected boolean _isValidMntExe;
   protected java.math.BigInteger _mntExe;
   protected boolean _isValidMntTotal;
   protected java.math.BigInteger _mntTotal;
   protected boolean _isValidMntNoFact;
   protected java.math.BigInteger _mntNoFact;
   protected boolean _isValidMntPeriodo;
   protected java.math.BigInteger _mntPeriodo;
   protected boolean _isValidSaldoAnt;
   protected java.math.BigInteger _saldoAnt;
   protected boolean _isValidVlrPagar;
   protected java.math.BigInteger _vlrPagar;
   protected boolean _isValidTotTicketBoleta;
   protected java.math.BigInteger _totTicketBoleta;
   /**
    * Class-wide metadata, left null until the lazy getters above first build it and shared by
    * every instance from then on.
    */
   private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo=null;
   private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo=null;
   private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo=null;
}
