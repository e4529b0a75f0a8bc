/*
 * Client stub for ComputationRuntimeInfoService. Each method packs its arguments in signature
 * order and sends them through the injected RpcClient with the service name, the method name and
 * the expected result class name. The call is routed by the file id's routing key.
 */
package jetbrains.datalore.notebook.common.computation.rpc;

import java.util.List;

import jetbrains.datalore.platform.services.computation.model.table.TableData;
import jetbrains.datalore.platform.services.computation.model.variableView.DetailedVariableInfo;
import jetbrains.datalore.platform.services.computation.model.variableView.VariableInfo;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.rpc.client.ClientRpcService;
import jetbrains.ocelot.ot.rpc.client.RpcClient;

public class ComputationRuntimeInfoServiceClientImpl implements ComputationRuntimeInfoService, ClientRpcService {
  private RpcClient myRpcClient;

  @Override
  public void setClient(RpcClient rpcClient) {
    myRpcClient = rpcClient;
  }

  @Override
  public Async<TableData> getTableData(VfsEntityId fileId, NodeId blockId, int fromRowId, int toRowId, int fromColId, int toColId, String expression) {
    // The four bounds go as boxed integers between the block id and the expression, matching the
    // parameter order the service declares.
    Object[] args = {
        fileId,
        blockId,
        fromRowId,
        toRowId,
        fromColId,
        toColId,
        expression
    };
    return this.myRpcClient.send("ComputationRuntimeInfoService", "getTableData", "jetbrains.datalore.platform.services.computation.model.table.TableData", args, fileId.getRoutingKey());
  }

  @Override
  public Async<List<VariableInfo>> variableValuesRequest(VfsEntityId fileId, NodeId blockId) {
    Object[] args = {
      fileId,
      blockId
    };
    // The result type string names only java.util.List, not the element type VariableInfo.
    return this.myRpcClient.send("ComputationRuntimeInfoService", "variableValuesRequest", "java.util.List", args, fileId.getRoutingKey());
  }

  @Override
  public Async<DetailedVariableInfo> detailedVariableInfoRequest(VfsEntityId fileId, NodeId blockId, String expressionText) {
    Object[] args = {
        fileId,
        blockId,
      expressionText
    };
    return this.myRpcClient.send("ComputationRuntimeInfoService", "detailedVariableInfoRequest", "jetbrains.datalore.platform.services.computation.model.variableView.DetailedVariableInfo", args, fileId.getRoutingKey());
  }
}
