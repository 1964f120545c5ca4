/*
 * Builds a DataContract by reading EOS contract tables once, at construction. The contract's
 * providers table supplies the producers whose status is 2. Each producer gets its account's
 * active public key and the service_url from its acntstats stats table. A stats table read under
 * ud.contract supplies the hidden JSON that becomes the anonymous model. Every other model is a
 * fixed empty value or null, and the constructor makes blocking network calls and throws on any
 * failure.
 */
package org.brivobex.core.contract;

import java.util.List;
import java.util.stream.Collectors;

import org.brivobex.core.contract.extra.DataContractExt;
import org.brivobex.eos.domain.account.Account;
import org.brivobex.eos.domain.account.Permission;
import org.brivobex.eos.domain.table.Row;
import org.brivobex.eos.domain.table.TableRow;
import org.brivobex.eos.domain.table.TableRowResult;
import org.brivobex.eos.rpc.DefaultEosClient;
import org.brivobex.eos.rpc.api.EosApiImpl;
import org.brivobex.utils.JsonUtils;

/**
 *
 * 适配UD核心合约。
 */
public class CreditDataContract implements DataContract {

    public static final String CREDIT_CONTRACT_NAME = "ud.blacklist";
    public static final String COMMON_DATA_CONTRACT = "ud.contract";

    private String id;
    private String code;
    private String name;
    private short type;
    private DataProducer[] producers;
    private AnonymousModelObject anonymousModel;

    public static class AnonymousModelObject implements AnonymousModel {
        private int concealShowBytes;

        AnonymousModelObject() {
        }

        @Override
        public String getField() {
            return null;
        }

        @Override
        public String getTable() {
            return null;
        }

        @Override
        public int getObfuscateSize() {
            return concealShowBytes;
        }

        @Override
        public int getObfuscateCount() {
            return 0;
        }

        public int getConcealShowBytes() {
            return concealShowBytes;
        }

        public void setConcealShowBytes(int concealShowBytes) {
            this.concealShowBytes = concealShowBytes;
        }
    }

    public CreditDataContract(String uri) {
        // The one-argument form reads the contract named ud.blacklist.
        this(CreditDataContract.CREDIT_CONTRACT_NAME, uri);
    }

    public CreditDataContract(String name, String uri) {
        // The id, code and name all share the contract name, and the type is fixed at 12.
        this.id = name;
        this.code = name;
        this.name = name;
        this.type = 12;

        DefaultEosClient eosClient = new DefaultEosClient(new EosApiImpl(uri));
        TableRow tableRow = new TableRow(name, name, "providers", null, null, 1000, "");
        TableRowResult rows = eosClient.getTableRow(tableRow);

        // Only rows whose status equals 2 are kept, and status must hold an Integer for the cast
        // to succeed.
        List<DataProducer> producerList = rows.getRows().stream().filter(r -> 2 == ((Integer) r.get("status")).intValue()).map(r -> {
            DataProducerObject dataProducer = new DataProducerObject();

            String producer = (String) r.get("name");
            Account account = eosClient.getAccount(producer);
            dataProducer.setAccount(account.getAccountName());

            List<Permission> activePermissions = account.getPermissions().stream().filter(permission -> permission.getPermName().equals("active")).collect(Collectors.toList());
            // The key is the first key of the first permission named active, so an account without
            // one throws IndexOutOfBoundsException.
            String pubKey = activePermissions.get(0).getRequiredAuths().getKeys().get(0).getKey();

            TableRow acntstatsTable = new TableRow(producer, "acntstats", "stats");
            TableRowResult acntstatsTableRows = eosClient.getTableRow(acntstatsTable);
            // Only the first stats row is read for the service URL.
            Row row = acntstatsTableRows.getRows().get(0);
            String serviceUri = (String) row.get("service_url");

            dataProducer.setPublicKey(pubKey);
            dataProducer.setAccount(account.getAccountName());
            dataProducer.setServiceUri(serviceUri);
            return dataProducer;
        }).collect(Collectors.toList());
        // Producers keep the table's row order after filtering.
        this.producers = producerList.toArray(new DataProducer[producerList.size()]);

        TableRow statsTableRow = new TableRow(name, COMMON_DATA_CONTRACT, "stats");
        TableRowResult statsRows = eosClient.getTableRow(statsTableRow);
        // This check runs after all producer lookups. An empty stats result aborts construction
        // with a message meaning the blacklist contract is not initialised.
        if (0 == statsRows.getRows().size()) {
            throw new RuntimeException("黑名单合约未初始化");
        }
        Row row = statsRows.getRows().get(0);
        String model = (String) row.get("hidden");
        try {
            // A malformed hidden value surfaces as a RuntimeException whose message means the
            // blacklist contract's model structure is wrong.
            this.anonymousModel = JsonUtils.toObject(model, AnonymousModelObject.class);
        } catch (Exception e) {
            throw new RuntimeException("黑名单合约model结构错误");
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override

    public short getType() {
        return type;
    }

    @Override
    public DataStructure[] getStructures() {
        // Structures and trade models are empty arrays rather than null, so callers can iterate
        // them directly.
        return new DataStructure[0];
    }

    @Override
    public TradeModel[] getTradeModels() {
        return new TradeModel[0];
    }

    @Override
    public DataContractExt getExtra() {
        // Extra, multiparty and storage models are always null here, so callers must check for
        // null.
        return null;
    }

    @Override
    public DataProducer[] getProducers() {
        return this.producers;
    }

    @Override
    public CalculationModel getCalculationModel() {
        // Each call returns a new disabled model with calc type 0, UNDEFINED resource values and
        // no data sets.
        return new CalculationModel() {
            @Override
            public boolean isEnable() {
                return false;
            }

            @Override
            public short getCalcType() {
                return 0;
            }

            @Override
            public String getResourceSha1() {
                return "UNDEFINED";
            }

            @Override
            public String getResourceUrl() {
                return "UNDEFINED";
            }

            @Override
            public int[] getDataSets() {
                return new int[0];
            }
        };
    }

    @Override
    public MultipartyModel getMultipartyModel() {
        return null;
    }

    @Override
    public AnonymousModel getAnonymousModel() {
        return anonymousModel;
    }

    @Override
    public StorageModel getStorageModel() {
        return null;
    }
}
